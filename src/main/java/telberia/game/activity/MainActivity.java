/*
 * Wires the home screen's buttons to NESMgr actions and offers the remove-ads purchase when
 * NESMgr.isIAP is true. It shows the services news message at most once per key. Search, more and
 * exit go through openAction with the ad gate. A paid purchase is reported to NESMgr, and the
 * screen hides its button through removeAdsSuccess as the registered listener.
 */
package telberia.game.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import emulator.superbase.game.nes.R;

import standin.billing.Billing;
import telberia.game.logic.Ads;
import telberia.game.logic.NESMgr;
import telberia.game.logic.ServiceInfo;

/**
 * Main screen and home page: the news message, the way to search and more games, remove ads and
 * exit.
 */
public class MainActivity extends Activity implements Ads.IRemoveListener {

    /**
     * Product id passed to Billing.purchase for the remove-ads item.
     */
    public static final String PRODUCT_REMOVE_ADS = "remove_ads";

    private View mRemoveAds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setAction(R.id.search_button, NESMgr.ACTION_OPEN_SEARCH);
        setAction(R.id.more_button, NESMgr.ACTION_OPEN_MORE);
        setAction(R.id.exit_button, NESMgr.ACTION_CLOSE_APP);

        mRemoveAds = findViewById(R.id.remove_ads_button);
        // In the tests, after a paid purchase and a relaunch, this stays hidden.
        mRemoveAds.setVisibility(NESMgr.instance().isIAP() ? View.VISIBLE : View.GONE);
        mRemoveAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // purchase answers synchronously. True means paid; false leaves ads on and shows
                // the unpaid toast.
                if ( Billing.purchase(PRODUCT_REMOVE_ADS) ) {
                    NESMgr.instance().removeAdsSuccess();
                } else {
                    NESMgr.TOAST(getString(R.string.remove_ads_unpaid));
                }
            }
        });
        // Registers this screen so that a successful removal can hide the button.
        NESMgr.instance().setAdsRemoveListener(this);

        // Each news key is shown once.
        ServiceInfo.NewsInfo news = NESMgr.instance().serviceInfo.news;
        // checkShowNews true means this key was already shown. showNews then records it, so a
        // second launch with the same key leaves the text hidden.
        if ( news != null && !NESMgr.instance().checkShowNews(news.key) ) {
            TextView newsText = findViewById(R.id.news_text);
            newsText.setText(news.message);
            newsText.setVisibility(View.VISIBLE);
            NESMgr.instance().showNews(news.key);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        NESMgr.instance().setCurrentActivity(this);
    }

    /**
     * action is final so the anonymous listener can capture it. Each click passes true so the ad
     * gate runs first.
     */
    private void setAction(int buttonId, final int action) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NESMgr.instance().openAction(action, true);
            }
        });
    }

    @Override
    public void removeAdsSuccess() {
        // Hides only the button; turning ads off is left to NESMgr.
        mRemoveAds.setVisibility(View.GONE);
    }
}
