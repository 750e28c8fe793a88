package telberia.game.logic;

import standin.ads.InterstitialAd;

/**
 * Interstitial ads over the ad stand-in. Whether an ad is shown or not, the action that
 * NESMgr.openAction stored runs through NESMgr.continueAction.
 */
public class Ads {

    public interface IRemoveListener {
        void removeAdsSuccess();
    }

    private static Ads _inst = null;

    public static Ads instance() {
        if (_inst == null) {
            _inst = new Ads();
        }
        return _inst;
    }

    private InterstitialAd mInterstitial = null;

    /**
     * Prepares an interstitial with the current ad IDs. Each close loads the next one, then
     * continues the stored action.
     */
    public void initAds() {
        mInterstitial = new InterstitialAd(NESMgr.instance().getAdmobID(), NESMgr.instance().getAdmobInterstitial());
        mInterstitial.setCloseListener(new InterstitialAd.CloseListener() {
            @Override
            public void onClosed() {
                // Loads the next ad before continuing, so the next gate has one ready.
                mInterstitial.load();
                NESMgr.instance().continueAction();
            }
        });
        mInterstitial.load();
    }

    public void showInterstitial(boolean isNeedAd) {
        // Not needed, not yet initialised or not loaded: the stored action runs at once and never
        // waits on an ad.
        if ( isNeedAd && mInterstitial != null && mInterstitial.isLoaded() ) {
            mInterstitial.show(NESMgr.instance().mActivity);
        } else {
            NESMgr.instance().continueAction();
        }
    }
}
