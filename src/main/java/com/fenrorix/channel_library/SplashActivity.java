/*
 * Shows the intro image while two things load at once: an optional interstitial ad and the first
 * search page, fetched through the shared YoutubeScraper. Each path sets its own flag when it
 * finishes and then calls moveToMain. The ad sets adLoaded from its listener, and the page sets
 * pageLoaded from onDataLoaded. MainActivity opens only when both flags are set, so whichever
 * event finishes last triggers the move. Subclasses supply the intro image and may override the ad
 * app id, the ad unit and whether the ad is shown.
 */
package com.fenrorix.channel_library;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

abstract public class SplashActivity extends AppCompatActivity implements YoutubeScraper.OnDataLoadListener {
    protected boolean pageLoaded;
    protected boolean adLoaded;
    Handler handler;
    /**
     * Holds the most recently created splash instance, set in onCreate, so other code can reach it
     * statically.
     */
    public static Activity activity;

    private InterstitialAd interstitialAd;

    private YoutubeScraper scraper;

    public SplashActivity() {
    }

    /**
     * Drawable resource id, shown in imageViewIntro at the end of onCreate.
     */
    abstract public int getIntroImage();
    /**
     * Returns a string resource id, not the app id itself; onCreate resolves it with getString.
     */
    public int getAdmobAppID() {
        return R.string.admob_app_id;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.intro);

        // Must run before YoutubeScraper.init, whose setup reads the channel list, and before the
        // query below is read.
        DataManager.init(getApplicationContext());

        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this, getString(getAdmobAppID()));
        Log.d("SUAH", "admob add id is " + getString(getAdmobAppID()));

        activity = this;
        pageLoaded = false;
        // Starts true so that when no initial ad is shown, only the page load gates the move.
        adLoaded = true;

        if(showInitAd()){
            // With an ad, both the ad outcome and the page load must arrive before moveToMain
            // proceeds.
            adLoaded = false;

            interstitialAd = new InterstitialAd(getApplicationContext());
            interstitialAd.setAdUnitId(getInterAdUnitID());
            // Create an ad listener to listen for ad loaded and ad failed to load events.
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Show the interstitial ad as soon as it is loaded.
                    Log.d(getClass().getName(), "Interstitial ads onAdLoaded()");
                    // Shown at once; the move waits until onAdClosed.
                    interstitialAd.show();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // Log an error message with the error code.
                    Log.d(getClass().getName(),
                            "Interstitial ads onAdFailedToLoad() with error code: " + errorCode);
                    // A failed ad counts as done, so the splash does not wait on it.
                    next();
                }

                @Override
                public void onAdClosed() {
                    // The interstitial ad is closed by the user. Or the ad has completed playing
                    // Continue to the app main activity.
                    Log.d(getClass().getName(), "Interstitial ads closed");
                    next();
                }

                private void next() {
                    adLoaded = true;
                    Log.d(getClass().getName(), "adLoaded. try to move next");
                    moveToMain();
                }
            });

            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            // Begin loading the interstitial ad.
            Log.d("CONO", "Interstitial ads send request");
            interstitialAd.loadAd(adRequest);
        }

        // init builds a new scraper and replaces any earlier instance. The listener is set before
        // loadUrl so that the result reaches onDataLoaded.
        YoutubeScraper.init(getApplicationContext());
        YoutubeScraper.getInstance().setOnDataLoadedListener(this);

        Log.d("SUAH", "recent tab param is " + R.string.recent_tab_youtube_param);
        // Builds the search results page for the configured query, with sp taken from resources.
        // The scraper's currentChannel is still empty here, so it treats this page as the main
        // search list.
        String url = "https://www.youtube.com/results?search_query="
                + DataManager.getInstance().getQuery()
                + "&sp="
                + getString(R.string.recent_tab_youtube_param);
        YoutubeScraper.getInstance().loadUrl(url);

        ImageView imageView = findViewById(R.id.imageViewIntro);
        imageView.setImageResource(getIntroImage());
        Log.d("SUAH", "OnCreated done");
    }

    public void moveToMain() {
        Log.d("channel_lib", "moveToMain");
        // Returns early until both flags are true, so the first of the two completions does
        // nothing.
        if(!adLoaded || !pageLoaded) return;
        startActivity(new Intent(this, MainActivity.class));
        Log.d("channel_lib", "moveToMain done");
    }

    @Override
    public void onDataLoaded() {
        pageLoaded = true;
        Log.d("SUAH", "pageLoaded. try to move next");
        moveToMain();
    }

    public String getInterAdUnitID() {
        return getString(R.string.inter_ad_unit_id);
    }

    public boolean showInitAd() {
        // Only the exact resource text "yes" enables the ad.
        return getString(R.string.show_init_ad).equals("yes");
    }
}
