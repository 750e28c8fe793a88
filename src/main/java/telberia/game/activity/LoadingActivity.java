/*
 * Shows the launcher's state while NESMgr drives the start. onCreate registers the screen as a
 * static instance and with NESMgr, then calls start. The public state methods swap the text and
 * show or hide the retry button, and permission answers are forwarded to
 * NESMgr.responsePermission.
 */
package telberia.game.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import emulator.superbase.game.nes.R;

import telberia.game.logic.NESMgr;

/**
 * Launcher screen: shows the loading state while NESMgr checks storage permission and requests the
 * services, and says why when the permission is missing.
 */
public class LoadingActivity extends Activity {

    /**
     * Tests keep waiting while this is non-null and no ad shows, so it marks whether the loading
     * screen is still current.
     */
    public static LoadingActivity instance = null;

    private TextView mText;
    private Button mButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        mText = findViewById(R.id.loading_text);
        mButton = findViewById(R.id.loading_button);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retries the start after the user has read the permission message. In the tests
                // this asks for the permission again or opens the app's settings page.
                NESMgr.instance().start();
            }
        });

        // Set before start, so anything start triggers synchronously already sees this instance.
        instance = this;
        NESMgr.instance().setStartActivity(this);
        NESMgr.instance().start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        NESMgr.instance().responsePermission(requestCode, permissions, grantResults);
    }

    public void loadInfo() {
        // The loading state hides the button, since there is nothing to retry.
        showState(R.string.loading, false);
    }

    public void needPermission() {
        showState(R.string.need_permission, true);
    }

    public void needPermissionDenied() {
        showState(R.string.need_permission_denied, true);
    }

    private void showState(int text, boolean showButton) {
        mText.setText(text);
        // GONE rather than INVISIBLE, so the hidden button takes no layout space.
        mButton.setVisibility(showButton ? View.VISIBLE : View.GONE);
    }
}
