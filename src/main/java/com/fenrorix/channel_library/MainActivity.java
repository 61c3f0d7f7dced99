/*
 * Runs the main screen: a three-tab bar swaps recent, popular and channel fragments into one
 * container, and a chosen channel's video list is pushed on the back stack. Interstitial ads are
 * shown at most once per configured number of seconds, and Back either pops the stack or asks to
 * exit, through a close ad or a plain dialog. YoutubeScraper reports finished loads through
 * onDataLoaded, which rebuilds the visible video list. Everything requires DataManager to be
 * initialised first; otherwise the activity hands over to SplashActivity.
 */
package com.fenrorix.channel_library;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.appevents.AppEventsLogger;
import com.fsn.cauly.CaulyAdInfo;
import com.fsn.cauly.CaulyAdInfoBuilder;
import com.fsn.cauly.CaulyCloseAd;
import com.fsn.cauly.CaulyCloseAdListener;
import com.fsn.cauly.Logger;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Implements three callbacks: channel taps from Channels, data loads from YoutubeScraper, and
 * close-ad events.
 */
public class MainActivity extends AppCompatActivity implements Channels.OnChannelSelectedListener, YoutubeScraper.OnDataLoadListener, CaulyCloseAdListener {

    private AdView bannerAd;

    private FirebaseAnalytics firebaseAnalytics;

    // 광고 변수
    private InterstitialAd interstitialAd;
    /**
     * Both are in seconds: ad_interval comes from a string resource, and last_ad_time is the time
     * an interstitial last showed, or the start time.
     */
    private long ad_interval;
    private long last_ad_time;

    private CaulyCloseAd closeAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 혹시라도 시스템에 의해 앱이 죽었다가 다시 실행된 상황이라면, 다시 SplashActivity가 실행되도록 한다.
        if (null == DataManager.getInstance()) {
            // The saved fragments need the data, so they are not restored.
            super.onCreate(null);

            // Intent를 이용해서 현재 액티비티를 종료 시키고, SplashActivity 를 실행 시킨다.
            Intent intent = new Intent(this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();

            // Returning here skips all setup that reads DataManager or touches the layout.
            return;
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        initBanner();

        // 전면 광고 초기화
        ad_interval = Long.parseLong(getString(R.string.ad_interval));
        // Starting the clock now means the first interstitial can show only after ad_interval
        // seconds have passed.
        last_ad_time = System.currentTimeMillis() / 1000;
        initInter();

        // 종료 광고 (캐울리) 초기화
        initCloseAd();

        // Tabs are added in order, so positions 0, 1 and 2 are recent, popular and channels in the
        // handler below.
        TabLayout tabLayout = findViewById(R.id.tabs);

        tabLayout.addTab(tabLayout.newTab().setText(R.string.recent_tab_label));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.popular_tab_label));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.channel_tab_label));

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (0 == tab.getPosition()) {

                    // 광고
                    tryToShowAd();

                    // 동영상 리스트 - 최신
                    FragmentManager fm = getSupportFragmentManager();

                    // 혹시 이미 쌓여있을 BackStack 날려줍니다.
                    clearBackStack(fm);

                    // 새로운 프래그먼트 테랜젝션 열기
                    FragmentTransaction transaction = fm.beginTransaction();

                    // The key passed to VideoList matches the key given to
                    // YoutubeScraper.loadChannelUrl: empty for recent, "popular" for popular, and
                    // the channel id for a channel.
                    VideoList newList = new VideoList("");
                    transaction.replace(R.id.fragment, newList);
                    transaction.commit();
                }
                else if (1 == tab.getPosition()) {

                    // 인기 동영상은 loadChannelUrl() 걸어놓고, 나중에 데이터 들어오면 갱신시키기로 하자.

                    String youtube_popular_url = "https://www.youtube.com/results?search_query="
                                                    + DataManager.getInstance().getQuery()
                                                    + "&sp=" + getString(R.string.popular_tab_youtube_param);

                    // Loading starts before the fragment is swapped; the results arrive later
                    // through onDataLoaded, which refreshes the list.
                    YoutubeScraper.getInstance().loadChannelUrl("popular", youtube_popular_url);

                    // 광고
                    tryToShowAd();

                    FragmentManager fm = getSupportFragmentManager();

                    // 혹시 이미 쌓여있을 BackStack 날려줍니다.
                    clearBackStack(fm);

                    // 새로운 프래그먼트 테랜젝션 열기
                    FragmentTransaction transaction = fm.beginTransaction();
                    // 동영상 리스트 - 인기

                    VideoList newList = new VideoList("popular");
                    transaction.replace(R.id.fragment, newList);

                    transaction.commit();
                }
                else if (2 == tab.getPosition()) {
                    // 채널 모음

                    // 광고
                    tryToShowAd();

                    FragmentManager fm = getSupportFragmentManager();

                    // 혹시 이미 쌓여있을 BackStack 날려줍니다.
                    clearBackStack(fm);

                    // 새로운 프래그먼트 테랜젝션 열기
                    FragmentTransaction transaction = fm.beginTransaction();

                    // A new Channels instance gets its click callback in onAttachFragment when
                    // this transaction attaches it.
                    Channels channels = new Channels();
                    transaction.replace(R.id.fragment, channels);
                    transaction.commit();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // The tab listener is added after the tabs, so the initial selection of the first tab does
        // not run it; the recent list is installed here directly.
        FragmentManager fm = getSupportFragmentManager();

        // 혹시 이미 쌓여있을 BackStack 날려줍니다.
        clearBackStack(fm);

        // 새로운 프래그먼트 테랜젝션 열기
        FragmentTransaction transaction = fm.beginTransaction();
        // 동영상 리스트 - 최신

        VideoList newList = new VideoList("");
        transaction.replace(R.id.fragment, newList);
        transaction.commit();

        // 일단, onDataLoaded()가 먼저 리턴 되면 안되니까..
        YoutubeScraper.getInstance().setOnDataLoadedListener(this);

        // 모든 init이 종료되었으므로, Splash Activity는 폐기 시켜주도록 한다.
        SplashActivity.activity.finish();

    }

    /**
     * Back with a stacked entry, such as a channel's video list, pops it; Back on an empty stack
     * shows the exit prompt; other keys go to default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        Log.d(getClass().getName(), "onKeyDown()");

        final FragmentManager fm = getSupportFragmentManager();

        // Back pops a back-stack entry first. Only when nothing is stacked does it lead to the exit
        // prompt.
        if (KeyEvent.KEYCODE_BACK == keyCode && fm.getBackStackEntryCount() > 0) {
            Log.i(getClass().getName(), "popping backstack");
            fm.popBackStack();
            return true;
        }
        else {

            if (KeyEvent.KEYCODE_BACK == keyCode) {

                // showCloseAd is checked first, so isModuleLoaded is asked only when close ads are
                // enabled and initCloseAd has requested one.
                if (showCloseAd() && true == closeAd.isModuleLoaded()) {
                    closeAd.show(this);
                }
                else {
                    // caulyCloseAd 광고가 load 되지 않았다면
                    // 단순한 yes, no 스타일의 한국어로 종료 확인 팝업을 보여주도록 하자.
                    showDefaultClosePopup();
                }

                // Consuming Back keeps the activity open; it ends only through the dialog's yes
                // button or the close ad's right button.
                return true;
            }

            return super.onKeyDown(keyCode, event);
        }
    }




    /**
     * Runs on each attach, including Channels instances recreated by the system, so every Channels
     * fragment gets this activity as its callback.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        if (fragment instanceof Channels) {

            ((Channels) fragment).setOnChannelSelectedListener(this);

        }
    }

    /**
     * Starts loading the channel's videos page, for example channelUrl ending in /c/x becomes
     * /c/x/videos, then shows a VideoList keyed by the channel id and logs a select_content
     * analytics event.
     */
    @Override
    public void onChannelSelected(String channelUrl, String channelId) {

        Log.d(getClass().getName(),"Channel selected " + channelId);

        YoutubeScraper.getInstance().loadChannelUrl(channelId, channelUrl + "/videos");

        // 광고
        tryToShowAd();

        FragmentManager fm = getSupportFragmentManager();

        // 새로운 프래그먼트 테랜젝션 열기
        FragmentTransaction transaction = fm.beginTransaction();

        VideoList newList = new VideoList(channelId);
        transaction.replace(R.id.fragment, newList);
        // Unlike the tab switches, this adds a back-stack entry, so Back returns to the channel
        // list.
        transaction.addToBackStack("channels");
        transaction.commit();

        Bundle bundle = new Bundle();

        bundle.putString("item_id", "channel");
        bundle.putString("item_name", channelId);

        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Yes finishes the activity; No has no listener and only dismisses the dialog.
     */
    private void showDefaultClosePopup() {
        // 팝업창 생성
        new AlertDialog.Builder(this)
                .setTitle("")
                .setMessage(R.string.exit_dialog_msg)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * Only a VideoList in the container is refreshed; any other fragment leaves this doing
     * nothing.
     */
    @Override
    public void onDataLoaded() {
        Log.d(getClass().getName(), "onDataLoaded");

        // 데이터가 업데이트 되었으면, 현재 보고 있는 Fragment가 동영상 목록인지 판단하고 맞으면 다시 연결시킨다.
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment);

        if (currentFragment instanceof VideoList) {

            ((VideoList)currentFragment).reloadVideoList();

                    FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
                    // Detaching and then attaching rebuilds the fragment's view at once, so it shows
                    // the reloaded data, also when the activity's state is already saved.
                    tr.detach(currentFragment);
                    tr.attach(currentFragment);
                    tr.commitNowAllowingStateLoss();

                    // 데이터 로드가 끝났으므로 loadingPanel 을 숨긴다.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the UI thread, after the view was rebuilt.
                            currentFragment.getView().findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                        }
                    });

        }

    }
    /**
     * Pops only the top entry, and popBackStack is asynchronous; for the single entry a channel
     * selection adds, the stack ends up empty.
     */
    private void clearBackStack(FragmentManager fm) {
        if (fm.getBackStackEntryCount() > 0) {

            fm.popBackStack();
        }
    }

    /**
     * Loads a banner ad into the layout's adView; the listener only logs loads and failures.
     */
    private void initBanner() {
        bannerAd = findViewById(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder().build();

        bannerAd.loadAd(adRequest);

        bannerAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d(getClass().getName(), "onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
                Log.d(getClass().getName(), "onAdFailedToLoad " + errorCode);
            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
            }
        });
    }

    /**
     * Creates the interstitial with the application context and requests the first ad, so one may
     * be ready when tryToShowAd first allows showing.
     */
    void initInter() {
        interstitialAd = new InterstitialAd(getApplicationContext());
        interstitialAd.setAdUnitId(getInterAdUnitID());
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d(getClass().getName(), "Interstitial ads onAdLoaded()");
            }
            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.d(getClass().getName(), "Interstitial ads onAdFailedToLoad() with error code: " + errorCode);
            }
            @Override
            public void onAdClosed() {
                Log.d(getClass().getName(), "Interstitial ads closed");
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();

        Log.d("CONO", "Interstitial ads send request");

        interstitialAd.loadAd(adRequest);
    }

    /**
     * Only the exact, case-sensitive text yes enables the close ad; any other value falls back to
     * the plain dialog.
     */
    public boolean showCloseAd() {
        return getString(R.string.show_close_ad).equals("yes");
    }

    /**
     * closeAd is created even when close ads are disabled, but it is configured and requested only
     * when showCloseAd is true.
     */
    private void initCloseAd() {

        Log.d("CONO", "Cauly - initCloseAd");

        Logger.setLogLevel(Logger.LogLevel.Debug);

        CaulyAdInfo adInfo = new CaulyAdInfoBuilder(getString(R.string.cauly_app_code)).build();
        closeAd = new CaulyCloseAd();

        if (showCloseAd() == false) {
            Log.d("CONO", "Cauly - initCloseAd: close ad is not set.");
            return;
        }
        // 한국어로 출력되도록
        closeAd.setButtonText("취소", "종료");
        closeAd.setDescriptionText("정말 종료하시겠습니까?");

        closeAd.setAdInfo(adInfo);
        closeAd.setCloseAdListener(this);
        closeAd.request(this);
    }

    @Override
    public void onFailedToReceiveCloseAd(CaulyCloseAd caulyCloseAd, int errorCode, String errorMessage) {
        Log.d("CONO","Cauly - onReceiveCloseAd " + errorCode + ", " + errorMessage );
    }

    @Override
    public void onReceiveCloseAd(CaulyCloseAd caulyCloseAd, boolean b) {

        Log.d("CONO","Cauly - onReceiveCloseAd");

    }

    @Override
    public void onLeaveCloseAd(CaulyCloseAd caulyCloseAd) {
    }

    @Override
    public void onLeftClicked(CaulyCloseAd caulyCloseAd) {
    }

    /**
     * The right button finishes the activity.
     */
    @Override
    public void onRightClicked(CaulyCloseAd caulyCloseAd) {
        finish();
    }

    @Override
    public void onShowedCloseAd(CaulyCloseAd caulyCloseAd, boolean b) {
    }

    /**
     * Logs a custom event named sentFriendRequest through AppEventsLogger.
     */
    public void logSentFriendRequestEvent() {
        AppEventsLogger logger = AppEventsLogger.newLogger(this);
        logger.logEvent("sentFriendRequest");
    }

    public String getInterAdUnitID() {
        return getString(R.string.inter_ad_unit_id);
    }

    /**
     * With ad_interval 60 and last_ad_time 1000, a call at 1030 only requests an ad if none is
     * loaded; a call at 1070 shows a loaded ad and moves last_ad_time to 1070. last_ad_time
     * changes only when an ad is shown, so if none was ready the next call tries again right away.
     */
    public void tryToShowAd() {
        long now = System.currentTimeMillis() / 1000;
        if ((now - last_ad_time) < ad_interval) {
            if (!interstitialAd.isLoaded()) {
                AdRequest adRequest = new AdRequest.Builder().build();

                interstitialAd.loadAd(adRequest);
            }

            return;
        }

        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
            last_ad_time = now;
        }

        // A new ad is requested after showing, or when none was loaded, so one can be ready for
        // the next allowed showing.
        AdRequest adRequest = new AdRequest.Builder().build();

        interstitialAd.loadAd(adRequest);
    }
}
