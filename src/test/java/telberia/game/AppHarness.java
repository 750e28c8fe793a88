package telberia.game;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;

import standin.billing.Billing;
import standin.services.ServicesServer;
import telberia.game.activity.LoadingActivity;
import telberia.game.logic.NESMgr;

/** Runs the app from its launcher against the services stand-in, as a user would. */
public abstract class AppHarness {

    protected HttpServer server;
    protected Application app = RuntimeEnvironment.getApplication();

    /** A new start of the app: a new NESMgr, with the preferences kept. */
    @Before
    public void setUp() throws Exception {
        // Clears the singleton so each test, and each mid-test setUp, starts a new NESMgr.
        // Preferences are kept.
        Field inst = NESMgr.class.getDeclaredField("_inst");
        inst.setAccessible(true);
        inst.set(null, null);
        // The paid flag is static and would otherwise carry over between tests.
        Billing.setPaidForTest(false);
        // setUp is also called inside tests as a restart, so the running server is stopped first.
        tearDown();
        // Port 0 takes a free port; the URL below reads it back.
        server = ServicesServer.start(0, new File("stubs/services"));
        // Base URL with the chosen port, ending in "?" ahead of the query.
        System.setProperty("services.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/services.php?");
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    protected LoadingActivity launch(boolean grant) throws Exception {
        // Granted before launch so the first permission check already passes.
        if (grant) grant();
        return (LoadingActivity) start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Answers the storage prompt as the system does, through the activity's result dispatch. */
    protected void answerPermission(LoadingActivity loading, int result) {
        // Granted before the answer is dispatched, so a check made after it sees the permission.
        if (result == PackageManager.PERMISSION_GRANTED) grant();
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.READ_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        // Goes through the activity's own result path, so onRequestPermissionsResult runs as it
        // would from the system prompt.
        shadowOf(loading).internalCallDispatchActivityResult("@android:requestPermissions:", NESMgr.PERMISSION_STORAGE_RESPONSE, Activity.RESULT_OK, answer);
    }

    /** Idles the UI thread until the services answer is handled: the ad is up or the loading screen is gone. */
    protected void waitLoaded() throws Exception {
        // At most 500 rounds of 10 ms, about 5 s. The sleep lets the background request finish,
        // and idling delivers its result.
        for (int i = 0; i < 500 && LoadingActivity.instance != null && ad() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The ad placeholder now showing, or null. */
    protected AlertDialog ad() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dismissed dialog stays the latest, so only a showing one counts.
        return d != null && d.isShowing() ? (AlertDialog) d : null;
    }

    protected void closeAd() {
        // Close dismisses the dialog, whose listener continues the stored action. Idling runs what
        // that posts.
        ad().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates the activity that answers the next started intent. */
    protected Activity next() throws Exception {
        return start(shadowOf(app).getNextStartedActivity());
    }

    private Activity start(Intent intent) throws Exception {
        // Resolves the class through the manifest, so the app's own intent filters decide which
        // screen opens.
        String name = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        // setup runs create, start and resume, so onResume registers the screen.
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
    }
}
