/*
 * Drives the whole app end to end through AppHarness. Each test launches from the launcher against
 * the local services server, waits for the services answer, closes the ad and follows the started
 * intents with next(). The tests cover startup with and without an answer, the storage permission
 * flow, the ad gate, ServiceInfo parsing, open counts, ad unit fallbacks, the list screens, news
 * and ad removal. Most assertions read NESMgr's singleton state and preferences directly, so they
 * depend on the harness resetting NESMgr before each test.
 */
package telberia.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import emulator.superbase.game.nes.R;
import standin.billing.Billing;
import telberia.game.activity.GameListActivity;
import telberia.game.activity.LoadingActivity;
import telberia.game.activity.MainActivity;
import telberia.game.logic.NESMgr;
import telberia.game.logic.ServiceInfo;

@RunWith(RobolectricTestRunner.class)
public class AppTest extends AppHarness {

    /**
     * The view for id must be a TextView, or the cast throws.
     */
    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The full path to the main screen with storage granted: loading, the services answer, the ad
     * closed, then the intent that follows.
     */
    private Activity openMain() throws Exception {
        launch(true);
        waitLoaded();
        closeAd();
        return next();
    }

    private String names(Activity list) {
        Adapter adapter = ((ListView) list.findViewById(R.id.game_list)).getAdapter();
        String names = "";
        // Joins each item's toString, the game name, with a trailing ";", so an empty list gives
        // "".
        for (int i = 0; i < adapter.getCount(); i++) names += adapter.getItem(i) + ";";
        return names;
    }

    @Test
    public void launchLoadsServicesShowsAdThenMain() throws Exception {
        LoadingActivity loading = launch(true);
        assertEquals(app.getString(R.string.loading), text(loading, R.id.loading_text));
        waitLoaded();
        closeAd();
        // Closing the ad runs the stored action, which finishes the loading screen and starts the
        // main screen.
        assertTrue(loading.isFinishing());
        assertTrue(next() instanceof MainActivity);
        NESMgr mgr = NESMgr.instance();
        assertEquals(1, mgr.nOpenCount);
        // Index 1 of the served search list. The same answer is also cached in preferences.
        assertEquals("Castle Quest", mgr.serviceInfo.arGames.get(1).name);
        assertTrue(mgr.sharedPreferences.getString(NESMgr.KEY_CACHE_SERVICES_RESPONSE, "").contains("Castle Quest"));
    }

    @Test
    public void startWithoutAnswerKeepsDefaultsOrReplaysCacheAndOpensMain() throws Exception {
        // The stand-in stopped, then no network with an empty cache: defaults stay, nothing is cached.
        server.stop(0);
        // In run 0 the server is stopped, so the request fails. In run 1 there is no active
        // network. Both runs must keep the defaults and an empty cache, and still reach main after
        // the ad.
        for (int run = 0; run < 2; run++) {
            launch(true);
            waitLoaded();
            assertTrue(NESMgr.instance().serviceInfo.arGames.isEmpty());
            assertEquals("", NESMgr.instance().sharedPreferences.getString(NESMgr.KEY_CACHE_SERVICES_RESPONSE, ""));
            closeAd();
            assertTrue(next() instanceof MainActivity);
            // setUp restarts the server, so the network is removed to keep the second run without
            // an answer.
            setUp();
            shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        }
        // No network with a cached answer: it is replayed, and with ads off the main screen opens at once.
        app.getSharedPreferences(NESMgr.PREFERENCE_NAME, 0).edit()
                .putString(NESMgr.KEY_CACHE_SERVICES_RESPONSE, "{\"isAdmob\":false,\"search\":[{\"name\":\"Kart\"}]}").commit();
        // No waitLoaded or closeAd here: with isAdmob false from the cache, main starts without an
        // ad.
        launch(true);
        assertEquals("Kart", NESMgr.instance().serviceInfo.arGames.get(0).name);
        assertTrue(next() instanceof MainActivity);
    }

    @Test
    public void storagePermissionAsksExplainsOpensSettingsThenLoads() throws Exception {
        String read = Manifest.permission.READ_EXTERNAL_STORAGE;
        LoadingActivity loading = launch(false);
        ShadowActivity shadow = shadowOf(loading);
        // With storage ungranted, start asks for it under PERMISSION_STORAGE_RESPONSE.
        assertEquals(NESMgr.PERMISSION_STORAGE_RESPONSE, shadow.getLastRequestedPermission().requestCode);

        // A denial with rationale true gives the need_permission state. Its button asks again,
        // which shows up as a new last-requested object.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(read, true);
        answerPermission(loading, PackageManager.PERMISSION_DENIED);
        assertEquals(app.getString(R.string.need_permission), text(loading, R.id.loading_text));
        Object asked = shadow.getLastRequestedPermission();
        loading.findViewById(R.id.loading_button).performClick();
        assertNotSame(asked, shadow.getLastRequestedPermission());

        // A denial with rationale false reads as denied for good. The button then opens the
        // app-details settings page instead.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(read, false);
        answerPermission(loading, PackageManager.PERMISSION_DENIED);
        assertEquals(app.getString(R.string.need_permission_denied), text(loading, R.id.loading_text));
        loading.findViewById(R.id.loading_button).performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        while (settings.getData() == null) settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // Granting resumes the start, and with ads on the placeholder shows.
        answerPermission(loading, PackageManager.PERMISSION_GRANTED);
        waitLoaded();
        assertNotNull(ad());
    }

    @Test
    public void interstitialGateRunsActionOnlyOnceClosedWhileAdsOn() throws Exception {
        openMain();
        // With ads on, the action waits: no intent is started until the ad closes.
        NESMgr.instance().openAction(NESMgr.ACTION_OPEN_SEARCH, true);
        assertNull(shadowOf(app).peekNextStartedActivity());
        closeAd();
        assertNotNull(shadowOf(app).getNextStartedActivity());
        // With isAdmob off, the same call starts the screen at once.
        NESMgr.instance().serviceInfo.isAdmob = false;
        NESMgr.instance().openAction(NESMgr.ACTION_OPEN_SEARCH, true);
        assertNotNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void serviceInfoDefaultsParsingAndValidation() throws Exception {
        // A null response gives the defaults: ads and IAP on, no news and an empty games list.
        ServiceInfo defaults = new ServiceInfo(null);
        assertTrue(defaults.isAdmob && defaults.isIAP && defaults.news == null && defaults.arGames.isEmpty());
        // Each of these answers must make the constructor throw.
        for (String bad : new String[]{"{oops", "{\"isAdmob\":\"maybe\"}", "{\"news\":{\"key\":\"k\",\"message\":\"m\"}}"}) {
            try {
                new ServiceInfo(bad);
                fail(bad);
            } catch (Exception expected) {
            }
        }
        ServiceInfo info = new ServiceInfo("{\"mores\":[{\"name\":\"A\"}]}");
        // With only mores given, validateData leaves isFullSearch true and isFullMores false, and
        // puts one game in arGames.
        info.validateData();
        assertTrue(info.isFullSearch && !info.isFullMores);
        assertEquals(1, info.arGames.size());
        assertEquals("A", info.arMores.get(0).name);
    }

    @Test
    public void openCountAndOpenTime() throws Exception {
        launch(false);
        NESMgr mgr = NESMgr.instance();
        mgr.loadCache();
        assertEquals(0, mgr.nOpenTime);
        // Sets the stored open time one minute back, so the next loadCache measures about 60000
        // ms, with 10 s of slack for test time.
        mgr.sharedPreferences.edit().putLong(NESMgr.KEY_APP_OPEN_TIME, System.currentTimeMillis() - 60000).commit();
        mgr.loadCache();
        assertEquals(2, mgr.nOpenCount);
        assertTrue(mgr.nOpenTime >= 60000 && mgr.nOpenTime < 70000);
    }

    @Test
    public void adUnitIdsFallBackWhenMissingOrEmpty() throws Exception {
        NESMgr mgr = NESMgr.instance();
        String builtIn = mgr.getAdmobID();
        // An empty admobID and a null banner both fall back to built-in IDs; a non-empty
        // interstitial is used as given.
        mgr.serviceInfo = new ServiceInfo("{\"admobID\":\"\",\"admobInterstitial\":\"x/1\"}");
        mgr.serviceInfo.admobBanner = null;
        assertEquals(builtIn, mgr.getAdmobID());
        assertEquals("x/1", mgr.getAdmobInterstitial());
        assertTrue(mgr.getAdmobBanner().startsWith("ca-app-pub-"));
    }

    @Test
    public void mainScreenOpensListsAndHomeThroughTheGateAndExits() throws Exception {
        Activity main = openMain();
        // Search and more each open the list after an ad, then Home opens the gallery page after
        // another ad.
        for (int button : new int[]{R.id.search_button, R.id.more_button}) {
            main.findViewById(button).performClick();
            closeAd();
            Activity list = next();
            assertTrue(list instanceof GameListActivity);
            list.findViewById(R.id.home_button).performClick();
            closeAd();
            // peek leaves the intent queued, so next() can still start it.
            assertEquals(app.getString(R.string.action_gallery_page), shadowOf(app).peekNextStartedActivity().getAction());
            main = next();
        }
        main.findViewById(R.id.exit_button).performClick();
        closeAd();
        assertTrue(main.isFinishing());
    }

    @Test
    public void searchShowsMatchingNamesAndMoreShowsMores() throws Exception {
        openMain();
        NESMgr.instance().openAction(NESMgr.ACTION_OPEN_SEARCH, false);
        Activity search = next();
        EditText field = search.findViewById(R.id.search_field);
        // Mixed case still matches both Plumber games, so the search ignores case.
        field.setText("pLuMbEr");
        assertEquals("Super Plumber Bros;Plumber Kart;", names(search));
        field.setText("zelda");
        assertEquals("", names(search));

        // The more-games screen lists the served mores in order.
        NESMgr.instance().openAction(NESMgr.ACTION_OPEN_MORE, false);
        assertEquals("Space Blaster;Dungeon Hero;", names(next()));
    }

    @Test
    public void newsShowsOnceForItsKey() throws Exception {
        assertEquals("Welcome! Two new games are in the list.", text(openMain(), R.id.news_text));
        // setUp resets NESMgr but keeps preferences, so this key is already recorded.
        setUp();
        assertEquals(View.GONE, openMain().findViewById(R.id.news_text).getVisibility());
    }

    @Test
    public void removeAdsUnpaidKeepsAdsPaidRemovesThemForGood() throws Exception {
        View remove = openMain().findViewById(R.id.remove_ads_button);
        remove.performClick();
        assertEquals(app.getString(R.string.remove_ads_unpaid), ShadowToast.getTextOfLatestToast());
        assertTrue(NESMgr.instance().isAd() && remove.getVisibility() == View.VISIBLE);

        // A paid purchase turns ads off and hides the button.
        Billing.setPaidForTest(true);
        remove.performClick();
        assertFalse(NESMgr.instance().isAd() || remove.getVisibility() == View.VISIBLE);

        // After the restart no ad shows and the button stays hidden, so the removal was stored.
        setUp();
        launch(true);
        waitLoaded();
        assertNull(ad());
        assertEquals(View.GONE, next().findViewById(R.id.remove_ads_button).getVisibility());
    }
}
