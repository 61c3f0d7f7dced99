/*
 * Exercises the app's MainActivity from the launcher on, with each page handed to the scraper
 * through AppHost.deliverPage instead of the network. Every test starts on the main screen, whose
 * recent list comes from a two-video search page. It then drives tabs, list clicks, key events and
 * the lifecycle, idling the main looper after each step so posted work has run. Private fields of
 * the library MainActivity are swapped for Mockito mocks to observe analytics and interstitial
 * calls. Helpers read back the shown video ids, the current fragment and the YouTubePlayer log
 * lines.
 */
package com.fenrorix.yogatube;

import static com.fenrorix.yogatube.AppHost.channelVideo;
import static com.fenrorix.yogatube.AppHost.page;
import static com.fenrorix.yogatube.AppHost.searchVideo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.internal.FacebookInitProvider;
import com.fenrorix.channel_library.Channels;
import com.fenrorix.channel_library.VideoList;
import com.fenrorix.channel_library.YoutubeVideo;
import com.fenrorix.channel_library.YoutubeWatchActivity;
import com.fsn.cauly.CaulyCloseAd;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.tabs.TabLayout;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** The main screen's tabs, lists, player, ads and exit, from the launcher on, with pages handed over as the WebView would. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Ids of configured channels, so the scraper keeps their videos instead of dropping them.
     */
    private static final String MORNING = "UCmorningYogaFlow000001";
    private static final String STRETCH = "UCstretchStudio00000002";
    /**
     * Declares the private fields set by reflection; the app's MainActivity inherits them, so
     * setField must be given this class, not the subclass.
     */
    private static final Class<?> LIBRARY_MAIN = com.fenrorix.channel_library.MainActivity.class;

    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void startApp() throws Exception {
        // recent00002 is 4 hours old and recent00001 2 days old, so the recent list shows
        // recent00002 first.
        controller = AppHost.launchToMain(page(
                searchVideo("recent00001", "Sun Salutation", "Morning.Yoga Flow", MORNING, null, "2 days ago"),
                searchVideo("recent00002", "Desk Stretch", "Stretch Studio", STRETCH, null, "4 hours ago")));
        // The controller owns the activity; tests that recreate it must fetch main again.
        main = controller.get();
    }

    @Test
    public void popularTabShowsPopularVideosWhenTheirPageArrives() throws Exception {
        selectTab(1);
        // The popular tab loads a search URL ending in this sp parameter, and the loading panel
        // stays up until that page arrives.
        assertTrue(shadowOf(AppHost.webView()).getLastLoadedUrl().endsWith("&sp=CAM%253D"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.loadingPanel).getVisibility());

        AppHost.deliverPage(page(
                searchVideo("popular0001", "Full Body Flow", "Stretch Studio", STRETCH, null, "1 month ago")));
        // Only the popular page's video is shown, not the recent ones underneath.
        assertEquals(List.of("popular0001"), shownVideoIds());
        assertEquals(View.GONE, main.findViewById(R.id.loadingPanel).getVisibility());
    }

    @Test
    public void pageArrivingInTheBackgroundShowsOnReturn() throws Exception {
        selectTab(1);
        // The page arrives while the activity is stopped and must still appear once it resumes.
        controller.pause().stop();
        AppHost.deliverPage(page(
                searchVideo("popular0001", "Full Body Flow", "Stretch Studio", STRETCH, null, "1 month ago")));
        controller.restart().resume();
        assertEquals(List.of("popular0001"), shownVideoIds());
        assertEquals(View.GONE, main.findViewById(R.id.loadingPanel).getVisibility());
    }

    @Test
    public void rotatedScreenShowsTheRecentListAgain() {
        // recreate acts as a rotation; the new activity rebuilds its list from what the scraper
        // kept, newest first.
        controller.recreate();
        main = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("recent00002", "recent00001"), shownVideoIds());
    }

    @Test
    public void channelsTabShowsConfiguredChannels() {
        selectTab(2);
        ListView list = main.findViewById(R.id.channelList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with no recycled row builds each row so its channelName text can be read.
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.channelName)).getText().toString());
        }
        // The configured channels in order, the first name shown on two lines.
        assertEquals(List.of("Morning\nYoga Flow", "Stretch Studio", "Calm Breath Yoga"), names);
    }

    @Test
    public void pickingAChannelLoadsItsVideosOnTheBackStack() throws Exception {
        FirebaseAnalytics analytics = mock(FirebaseAnalytics.class);
        // The mock stands in for the activity's analytics so the selection event can be verified.
        AppHost.setField(LIBRARY_MAIN, main, "firebaseAnalytics", analytics);
        selectTab(2);
        ListView channels = main.findViewById(R.id.channelList);
        // Position 1 is the second configured channel, STRETCH.
        channels.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://www.youtube.com/channel/" + STRETCH + "/videos",
                shadowOf(AppHost.webView()).getLastLoadedUrl());
        assertTrue(currentFragment() instanceof VideoList);
        // The SELECT_CONTENT event names the channel by id, not by title.
        verify(analytics).logEvent(eq(FirebaseAnalytics.Event.SELECT_CONTENT),
                argThat((Bundle b) -> STRETCH.equals(b.getString("item_name"))));

        // The search page already filed recent00002 under this channel: merged by id.
        AppHost.deliverPage(page(channelVideo("recent00002", "Desk Stretch"), channelVideo("channel0003", "Neck Release")));
        // recent00002 was already filed under STRETCH from the search page and appears once; the
        // order follows the channel page.
        assertEquals(List.of("recent00002", "channel0003"), shownVideoIds());
        assertEquals(View.GONE, main.findViewById(R.id.loadingPanel).getVisibility());

        // A volume key must not act as back, so VideoList stays.
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(currentFragment() instanceof VideoList);
        // Back pops VideoList off the back stack and Channels returns.
        pressBack();
        assertTrue(currentFragment() instanceof Channels);
    }

    @Test
    public void tappingAVideoPlaysItWithTheSameListBelow() throws Exception {
        ListView recent = main.findViewById(R.id.videoList);
        // In the newest-first list, position 1 is recent00001.
        recent.performItemClick(null, 1, 1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(YoutubeWatchActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("recent00001", intent.getStringExtra("videoID"));
        // The recent list passes an empty channel_id; url is the embed URL of the tapped video.
        assertEquals("", intent.getStringExtra("channel_id"));
        assertTrue(intent.getStringExtra("url").startsWith("https://www.youtube.com/embed/recent00001?"));

        // Cleared so playerLog holds only the watch screen's player calls.
        ShadowLog.clear();
        ActivityController<? extends Activity> watchController = AppHost.start(intent);
        YoutubeWatchActivity watch = (YoutubeWatchActivity) watchController.get();
        shadowOf(Looper.getMainLooper()).idle();
        // The player logs its calls under the YouTubePlayer tag; the first load is the tapped
        // video.
        assertTrue(playerLog().contains("loadVideo recent00001"));

        ListView below = watch.findViewById(R.id.videoList);
        // The list below holds the main list's two videos in the same order, so position 0
        // switches the same player to recent00002.
        assertEquals(2, below.getAdapter().getCount());
        assertEquals("recent00002", ((YoutubeVideo) below.getAdapter().getItem(0)).getId());
        below.performItemClick(null, 0, 0);
        assertTrue(playerLog().endsWith("loadVideo recent00002"));

        watchController.pause().stop().destroy();
        // Leaving the screen pauses and then releases the player, for the video loaded last.
        assertTrue(playerLog().endsWith("loadVideo recent00002\npause recent00002\nrelease recent00002"));
    }

    @Test
    public void restoredPlayerIsKeptAndOneThatCannotBeInitialisedIsLogged() throws Exception {
        ((ListView) main.findViewById(R.id.videoList)).performItemClick(null, 0, 0);
        YoutubeWatchActivity watch = (YoutubeWatchActivity) AppHost.start(shadowOf(main).getNextStartedActivity()).get();
        YouTubePlayer restored = mock(YouTubePlayer.class);
        // With wasRestored true the given player must be kept, so the next tap goes to this mock.
        watch.onInitializationSuccess(watch.findViewById(R.id.youtube_view), restored, true);
        ((ListView) watch.findViewById(R.id.videoList)).performItemClick(null, 1, 1);
        verify(restored).loadVideo("recent00001");

        ShadowLog.clear();
        // An initialisation failure is only logged under the activity's class name: no dialog
        // opens and the screen stays.
        watch.onInitializationFailure(watch.findViewById(R.id.youtube_view),
                YouTubeInitializationResult.INVALID_DEVELOPER_KEY);
        assertEquals("Error initializing YouTube player: INVALID_DEVELOPER_KEY",
                ShadowLog.getLogsForTag(YoutubeWatchActivity.class.getName()).get(0).msg);
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(watch.isFinishing());
    }

    @Test
    public void interstitialShowsOnlyWhenLoadedAndTheIntervalHasPassed() throws Exception {
        InterstitialAd ad = mock(InterstitialAd.class);
        // The mock replaces the activity's ad so loads and shows can be counted.
        AppHost.setField(LIBRARY_MAIN, main, "interstitialAd", ad);

        selectTab(2);
        // Switching to channels starts an ad load.
        verify(ad).loadAd(any());
        when(ad.isLoaded()).thenReturn(true);
        selectTab(0);
        // Loaded, but still within the interval since last_ad_time, so nothing is shown.
        verify(ad, never()).show();

        // ad_interval seconds later
        AppHost.setField(LIBRARY_MAIN, main, "last_ad_time", System.currentTimeMillis() / 1000 - 60);
        // last_ad_time is in seconds; moved 60 s back, the next switch shows the ad.
        selectTab(2);
        verify(ad).show();
        selectTab(0);
        // verify(ad).show() means exactly one call in total, so the switch right after, back
        // within the interval, must not show it again.
        verify(ad).show();
    }

    @Test
    public void backWithNothingStackedAsksBeforeExiting() {
        // With nothing stacked, back opens the exit dialog instead of finishing.
        pressBack();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.exit_dialog_msg),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button dismisses the dialog and keeps the activity.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());

        pressBack();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button finishes the activity.
        assertTrue(main.isFinishing());
    }

    @Test
    public void closeAdRightButtonExits() {
        // The close ad's right button finishes the activity at once.
        main.onRightClicked(new CaulyCloseAd());
        assertTrue(main.isFinishing());
    }

    @Test
    public void sentFriendRequestEventReachesFacebook() {
        // The provider is created by hand with its authority so the Facebook SDK initialises as it
        // would at app start.
        Robolectric.buildContentProvider(FacebookInitProvider.class).create("com.fenrorix.yogatube.FacebookInitProvider");
        // Debug mode and APP_EVENTS logging make the SDK log each event it creates, which is what
        // the assertion reads.
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        ShadowLog.clear();
        main.logSentFriendRequestEvent();
        assertTrue(ShadowLog.getLogsForTag("FacebookSDK.AppEvents").get(0).msg
                .startsWith("Created app event '{\"_eventName\":\"sentFriendRequest\""));
    }

    private void pressBack() {
        // Goes through onKeyDown, then idles so dialogs and fragment pops have happened.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String playerLog() {
        // Joins the YouTubePlayer lines with newlines, so contains and endsWith can check the
        // order of player calls.
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("YouTubePlayer")) {
            log.append(item.msg).append('\n');
        }
        return log.toString().trim();
    }

    private void selectTab(int position) {
        TabLayout tabs = main.findViewById(R.id.tabs);
        tabs.getTabAt(position).select();
        // Idling runs the listeners, fragment changes and loads the tab switch posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Object currentFragment() {
        // The fragment currently in the R.id.fragment container.
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    private List<String> shownVideoIds() {
        // Ids in adapter order, which is the order on screen.
        ListView list = main.findViewById(R.id.videoList);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(((YoutubeVideo) list.getAdapter().getItem(i)).getId());
        }
        return ids;
    }
}
