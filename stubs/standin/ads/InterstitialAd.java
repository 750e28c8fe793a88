/*
 * Stand-in for the ad network's interstitial, which is not rebuilt here: no ad is fetched. It is
 * ready once loaded, and shows a plain dialog with the word "Ad" and a Close button over the given
 * activity; closing it calls the close listener.
 */
package standin.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class InterstitialAd {

    public interface CloseListener {
        void onClosed();
    }

    private boolean mLoaded = false;
    private CloseListener mListener = null;

    /** Any IDs get the same placeholder. */
    public InterstitialAd(String appId, String unitId) {
    }

    public void setCloseListener(CloseListener listener) {
        mListener = listener;
    }

    public void load() {
        mLoaded = true;
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    /** Each loaded ad is shown once; load again for the next one. */
    public void show(Activity activity) {
        mLoaded = false;
        new AlertDialog.Builder(activity)
                .setMessage("Ad")
                .setPositiveButton("Close", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if ( mListener != null ) {
                            mListener.onClosed();
                        }
                    }
                })
                .show();
    }
}
