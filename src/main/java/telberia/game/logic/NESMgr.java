/*
 * Drives app startup as a process-wide singleton. Once an activity is registered, it reads
 * persisted launch counters from shared preferences and checks storage permission. It then fetches
 * a JSON configuration over HTTP, or reuses the cached copy when offline, and routes the user to
 * the next screen. The parsed ServiceInfo decides whether ads gate navigation: openAction records
 * a pending action and either hands off to the ad layer or runs continueAction directly. Startup,
 * permission handling and the network check go through LoadingActivity.instance, so that activity
 * must be alive and set while they run.
 */
package telberia.game.logic;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import emulator.superbase.game.nes.R;

import java.util.ArrayList;

import telberia.game.activity.LoadingActivity;
import telberia.ui.gameitem.GameItemInfo;

public class NESMgr implements ServicesHandler.ServicesListener {

    public static final int BLUR_RADIUS = 10;
    public static final int BLUR_SAMPLING = 2;

    /**
     * Request code passed to requestPermissions and matched again in responsePermission.
     */
    public static final int PERMISSION_STORAGE_RESPONSE = 11669933;

    public static final String URL_SERVICES              = "https://services.example/games/services.php?";
    public static final String PREFERENCE_NAME           = "key_game_preference_bros";
    public static final String KEY_CACHE_SERVICES_RESPONSE = "key_cache_response_services";
    public static final String KEY_APP_OPEN_COUNT        = "key_app_open_count";
    public static final String KEY_APP_OPEN_TIME         = "key_app_open_time";
    public static final String KEY_REMOVE_ADS            = "key_app_remove_ads";

    /**
     * Milliseconds: 10 * 1000 is ten seconds.
     */
    public static final int SERVICE_TIME_OUT = 10 * 1000;

    public static final int TAG_SERVICES = 1001;

    /**
     * Created on the first call to instance() and reused afterwards.
     */
    private static NESMgr _inst = null;


    /**
     * The most recently registered activity, used to start intents, show toasts and post to the UI
     * thread.
     */
    public Activity mActivity = null;
    /**
     * Guards one-time setup, so preferences, package name and version are read only on the first
     * registration.
     */
    public boolean hasInit = false;
    public SharedPreferences sharedPreferences = null;

    public ServiceInfo serviceInfo;
    /**
     * Holds the last stored non-empty services response, which is replayed when there is no
     * network.
     */
    public String cacheResponseString = "";

    /**
     * The launch count including the current launch, sent to the services request as the open
     * parameter.
     */
    public int nOpenCount = 0;
    /**
     * Milliseconds since the first recorded launch, sent to the services request as the time
     * parameter.
     */
    public long nOpenTime = 0;
    public boolean mRemoveAds = false;

    public Ads.IRemoveListener removeListener = null;

    public String packageName = "";
    public String version = "";

    /**
     * Number of permission rounds already started: 0 means none yet, and doPermission raises it
     * only to 1.
     */
    public int nRequestPermission = 0;

    public static NESMgr instance() {
        if (_inst == null) {
            _inst = new NESMgr();
        }
        return _inst;
    }

    /**
     * An empty string takes ServiceInfo's defaults branch, so ads and IAP count as enabled until a
     * response is parsed.
     */
    public NESMgr() {
        try {
            serviceInfo = new ServiceInfo("");
        } catch (Exception e) {}
    }

    /**
     * Replaces mActivity on every call. On the first registration only, it also runs restart so
     * the cached response and counters are loaded.
     */
    public void setCurrentActivity(Activity currentActivity) {
        mActivity = currentActivity;
        if (!hasInit) {
            hasInit = true;
            sharedPreferences = mActivity.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
            packageName = mActivity.getPackageName();
            version = "1.5.15";
            restart();
        }
    }
    /**
     * Does the same one-time setup as setCurrentActivity but skips loadCache, leaving it to
     * loadInformation after the permission check.
     */
    public void setStartActivity(Activity currentActivity) {
        mActivity = currentActivity;
        if (!hasInit) {
            hasInit = true;
            sharedPreferences = mActivity.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
            packageName = mActivity.getPackageName();
            version = "1.5.15";
        }
    }

    public void setAdsRemoveListener(Ads.IRemoveListener listener) {
        removeListener = listener;
    }

    /**
     * Loads only when both storage permissions are held, which is always the case below Android M.
     * Otherwise it starts the permission flow.
     */
    public void start() {
        LOG("Start Loading");
        if ( checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE) ) {
            loadInformation();
        } else {
            doPermission();
        }
    }
    /**
     * loadCache must run before requestServices so the launch count and elapsed time in the
     * request reflect this launch.
     */
    public void loadInformation() {
        LoadingActivity.instance.loadInfo();
        loadCache();
        requestServices();
    }

    public void restart() {
        LOG("Restart Activity");
        loadCache();
    }

    /**
     * Each call adds one to the stored launch count, so a stored 4 becomes 5 and is written back.
     */
    public void loadCache() {
        cacheResponseString = sharedPreferences.getString(KEY_CACHE_SERVICES_RESPONSE, "");

        nOpenCount = sharedPreferences.getInt(KEY_APP_OPEN_COUNT, 0);
        nOpenCount++;

        long open = sharedPreferences.getLong(KEY_APP_OPEN_TIME, 0);
        // On the first launch nothing is stored, so the elapsed time is 0 and the current time is
        // recorded. Later, with 1000 stored and a clock of 61000, nOpenTime is 60000. The stored
        // value is written back unchanged, so it stays the first launch time.
        if ( open > 0 ) {
            nOpenTime = System.currentTimeMillis() - open;
        } else {
            nOpenTime = 0;
            open = System.currentTimeMillis();
        }

        mRemoveAds = sharedPreferences.getBoolean(KEY_REMOVE_ADS, false);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(KEY_APP_OPEN_COUNT, nOpenCount);
        editor.putLong(KEY_APP_OPEN_TIME, open);
        editor.commit();
    }

    public void requestServices() {
        if ( isNetworkAvailable() ) {
            try {
                ServicesHandler servicesHandler = new ServicesHandler();
                servicesHandler.setListener(this);
                servicesHandler.setTag(TAG_SERVICES);

                // The system property services.url can replace the base URL. With package a.b,
                // count 5 and elapsed 60000, the query ends in
                // id=a.b&ver=<version>&open=5&time=60000.
                String service = System.getProperty("services.url", URL_SERVICES) + "id=" + packageName + "&ver=" + version + "&open=" + nOpenCount + "&time=" + nOpenTime;
                servicesHandler.execute(service);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Offline, the cached response goes through the same callback so startup still
            // completes. An empty cache leaves the default configuration in place.
            responseServices(TAG_SERVICES, cacheResponseString);
        }
    }

    /**
     * Handles only TAG_SERVICES. A non-empty response is parsed and validated, and it is cached
     * only if parsing did not throw. Whether or not parsing succeeds, ads are initialised and the
     * main screen is opened.
     */
    @Override
    public void responseServices(int tag, String response) {
        LOG("responseServices : "+tag+" : "+response);
        switch (tag) {
            case TAG_SERVICES:
                try {
                    if ( response != null && !response.equals("") ) {
                        serviceInfo = new ServiceInfo(response);
                        serviceInfo.validateData();

                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString(KEY_CACHE_SERVICES_RESPONSE, response);
                        editor.commit();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Ads.instance().initAds();
                openAction(ACTION_OPEN_MAIN, true);
                break;
        }
    }


    public int mAction = 0;
    /**
     * The action is stored first so it can be run later. When ads are enabled and not removed, the
     * ad layer takes over; otherwise the action runs immediately.
     */
    public void openAction(int action, boolean isNeedAd) {
        mAction = action;
        if ( serviceInfo.isAdmob && !mRemoveAds ) {
            Ads.instance().showInterstitial(isNeedAd);
        } else {
            continueAction();
        }
    }

    public static final int ACTION_OPEN_MAIN = 1000;
    public static final int ACTION_OPEN_HOME = 1001;
    public static final int ACTION_OPEN_EMULATOR = 1002;
    public static final int ACTION_OPEN_SETTINGS = 1003;
    public static final int ACTION_OPEN_GAME_SETTINGS = 1004;
    public static final int ACTION_CLOSE_APP = 1005;
    public static final int ACTION_SEARCH_GAME = 1006;
    public static final int ACTION_OPEN_MORE = 1007;
    public static final int ACTION_OPEN_SEARCH = 1008;

    /**
     * Actions with no case here, such as ACTION_OPEN_EMULATOR or ACTION_SEARCH_GAME, reach default
     * and do nothing. mAction is reset to -1 afterwards, so a repeat call also falls to default.
     */
    public void continueAction() {
        switch (mAction) {
            case ACTION_OPEN_MAIN: {
                // The loading screen is finished and its static reference cleared before the main
                // screen is launched.
                if ( LoadingActivity.instance != null ) {
                    LoadingActivity.instance.finish();
                    LoadingActivity.instance = null;
                }

                Intent intent = new Intent();
                intent.setAction(mActivity.getString(R.string.action_main_activity));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mActivity.startActivity(intent);
                break;
            }
            case ACTION_OPEN_HOME: {
                Intent intent = new Intent();
                intent.setAction(mActivity.getString(R.string.action_gallery_page));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mActivity.startActivity(intent);
            }
            break;
            case ACTION_OPEN_SEARCH: {
                Intent intent = new Intent();
                intent.setAction(mActivity.getString(R.string.action_search_activity));
                mActivity.startActivity(intent);
                break;
            }
            case ACTION_OPEN_MORE: {
                Intent intent = new Intent();
                intent.setAction(mActivity.getString(R.string.action_more_games_activity));
                mActivity.startActivity(intent);
                break;
            }
            case ACTION_CLOSE_APP: {
                mActivity.finish();
                break;
            }
            default: {
                break;
            }
        }
        mAction = -1;
    }

    public boolean isAd() {
        return !mRemoveAds && serviceInfo.isAdmob;
    }
    /**
     * Requires ads to be active as well, so after ads are removed this returns false even if the
     * configuration enables IAP.
     */
    public boolean isIAP() {
        return isAd() && serviceInfo.isIAP;
    }


    /**
     * Falls back to the built-in ID when serviceInfo is null or its value is null or empty; the
     * two getters below follow the same rule.
     */
    public String getAdmobID() {
        if (serviceInfo != null && serviceInfo.admobID != null && !serviceInfo.admobID.equals("")) {
            return serviceInfo.admobID;
        }
        return "ca-app-pub-0000000000000000~0000000000";
    }

    public String getAdmobInterstitial() {
        if (serviceInfo != null && serviceInfo.admobInterstitial != null && !serviceInfo.admobInterstitial.equals("")) {
            return serviceInfo.admobInterstitial;
        }
        return "ca-app-pub-0000000000000000/0000000000";
    }


    public String getAdmobBanner() {
        if (serviceInfo != null && serviceInfo.admobBanner != null && !serviceInfo.admobBanner.equals("")) {
            return serviceInfo.admobBanner;
        }
        return "ca-app-pub-0000000000000000/1111111111";
    }

    /**
     * Records a news key as seen in the same preferences file; an empty key is ignored.
     * checkShowNews then returns true for that key.
     */
    public void showNews(String key) {
        if ("".equals(key)) {
            return;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, true);
        editor.commit();
    }

    public boolean checkShowNews(String key) {
        if ("".equals(key)) {
            return false;
        }
        return sharedPreferences.getBoolean(key, false);
    }


    /**
     * Scans arGames in order and collects the items whose hasKey matches. It returns a new list,
     * which is empty when nothing matches.
     */
    public ArrayList<GameItemInfo> searchGame(String key) {
        ArrayList<GameItemInfo> result = new ArrayList<>();
        for ( int i = 0; i < serviceInfo.arGames.size(); i++ ) {
            if (serviceInfo.arGames.get(i).hasKey(key)) {
                result.add(serviceInfo.arGames.get(i));
            }
        }
        return result;
    }

    /**
     * The flag is persisted so loadCache restores it on later launches. The listener is notified
     * only after the commit.
     */
    public void removeAdsSuccess() {
        mRemoveAds = true;

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(KEY_REMOVE_ADS, true);
        editor.commit();

        if ( removeListener != null ) {
            removeListener.removeAdsSuccess();
        }
    }




    public static final int TIME_RATIO = 60000;

    /**
     * PERMISSION
     **/
    public void doPermission() {
        // The first call asks directly. Later calls ask again only if the system still allows a
        // rationale; otherwise they open this app's settings page so the user can grant access
        // there.
        switch (nRequestPermission) {
            case 0:
                nRequestPermission++;
                requestPermission();
                break;
            case 1: {
                if (ActivityCompat.shouldShowRequestPermissionRationale(LoadingActivity.instance, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    requestPermission();
                } else {
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", packageName, null));
                        LoadingActivity.instance.startActivity(intent);
                    } catch (Exception e) {
                        TOAST("App Settings Error ! Please try again.");
                    }
                }
            }
            break;
        }
    }

    public void requestPermission() {
        ActivityCompat.requestPermissions(LoadingActivity.instance, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_STORAGE_RESPONSE);
    }

    /**
     * A cancelled request yields an empty array and is treated as a denial. On denial, a false
     * rationale for the first permission leads to needPermissionDenied; otherwise it leads to
     * needPermission.
     */
    public void responsePermission(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_STORAGE_RESPONSE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadInformation();
                } else {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(LoadingActivity.instance, permissions[0])) {
                        LoadingActivity.instance.needPermissionDenied();
                        return;
                    }
                    LoadingActivity.instance.needPermission();
                }
            }
            break;
        }
    }

    /**
     * Returns true when no permissions are passed. Otherwise the first permission not granted ends
     * the check with false.
     */
    public boolean checkPermission(String... permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(LoadingActivity.instance, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * CHECKER
     */
    public boolean isNetworkAvailable() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) LoadingActivity.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }



    public static void LOG(String log) {
        Log.i("NES", log);
    }

    /**
     * Posts to the current activity's UI thread, so it can be called from a background thread.
     */
    public static void TOAST(final String toast) {
        instance().mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(instance().mActivity, toast, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void runOnUiThread(Runnable run) {
        mActivity.runOnUiThread(run);
    }
}
