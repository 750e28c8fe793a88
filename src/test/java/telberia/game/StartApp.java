/*
 * Walks one start of the app and prints the text of each screen it reaches: loading, the ad
 * placeholder when one shows, and main. print recurses through the view tree and prints every
 * shown TextView that has text, indented under a heading line.
 */
package telberia.game;

import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import telberia.game.activity.LoadingActivity;

/**
 * The app's start under Robolectric, its host here: launches the launcher activity against the
 * services stand-in, allows storage, closes the ad placeholder and prints each screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppHarness {

    @Test
    public void start() throws Exception {
        // Storage is not granted, so the permission request is pending when the loading screen is
        // printed.
        LoadingActivity loading = launch(false);
        print("== Loading screen", loading.getWindow().getDecorView());
        System.out.println("Storage prompt: Allow");
        answerPermission(loading, PackageManager.PERMISSION_GRANTED);
        waitLoaded();
        // When the services answer turns ads off, no ad shows and the close is skipped.
        if (ad() != null) {
            print("== Ad placeholder", ad().getWindow().getDecorView());
            closeAd();
        }
        print("== Main screen", next().getWindow().getDecorView());
    }

    private static void print(String line, View view) {
        if (line != null) System.out.println(line);
        // isShown skips views hidden directly or through a parent. Button extends TextView, so
        // button labels print too.
        if (view.isShown() && view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        // Children are visited even under hidden parents; isShown filters them out.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(null, ((ViewGroup) view).getChildAt(i));
        }
    }
}
