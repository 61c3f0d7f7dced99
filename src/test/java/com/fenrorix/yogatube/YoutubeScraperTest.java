/*
 * Checks the scraper's own rules with no screen involved: ordering by age text, filtering to
 * configured channels, unescaping quotes, empty fields on live entries, delivery on the main
 * thread and when loadChannelUrl reaches the WebView. Before each test DataManager and the scraper
 * are initialised in that order, as the splash does. Pages are then handed over through
 * AppHost.deliverPage and the results read back with getVideoList, where "" names the search list
 * and a channel id or "popular" names that list.
 */
package com.fenrorix.yogatube;

import static com.fenrorix.yogatube.AppHost.channelVideo;
import static com.fenrorix.yogatube.AppHost.page;
import static com.fenrorix.yogatube.AppHost.searchVideo;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.fenrorix.channel_library.DataManager;
import com.fenrorix.channel_library.YoutubeScraper;
import com.fenrorix.channel_library.YoutubeVideo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The scraper's rules that the video lists rest on, with pages handed over as the WebView would. */
@RunWith(RobolectricTestRunner.class)
public class YoutubeScraperTest {
    private static final String MORNING = "UCmorningYogaFlow000001";
    private static final String STRETCH = "UCstretchStudio00000002";
    /**
     * CALM appears in one test only as a canonicalBaseUrl, never as a browseId.
     */
    private static final String CALM = "UCcalmBreathYoga0000003";

    private YoutubeScraper scraper;

    @Before
    public void initAsTheSplashDoes() {
        Context context = RuntimeEnvironment.getApplication();
        DataManager.init(context);
        scraper = YoutubeScraper.init(context);
        // A no-op listener; pageDataIsHandedOnOnTheMainThread replaces it with one that records
        // its thread.
        scraper.setOnDataLoadedListener(() -> { });
    }

    @Test
    public void searchResultsAreSortedByAgeNewestFirst() throws Exception {
        // The ages mix English, Korean and streamed forms in minutes, hours, days, weeks, months
        // and years, plus one text with no number.
        AppHost.deliverPage(page(
                searchVideo("twoWeeks001", "a", "Morning", MORNING, null, "2 weeks ago"),
                searchVideo("streamed003", "b", "Morning", MORNING, null, "Streamed 3 hours ago"),
                searchVideo("unreadable0", "c", "Morning", MORNING, null, "yesterday"),
                searchVideo("oneDayKo001", "d", "Morning", MORNING, null, "1일 전"),
                searchVideo("twoMonthsKo", "e", "Morning", MORNING, null, "스트리밍 시간: 2개월 전"),
                searchVideo("fiveDays001", "f", "Morning", MORNING, null, "5 days ago"),
                searchVideo("tenHoursKo1", "g", "Morning", MORNING, null, "10시간 전"),
                searchVideo("twoYears001", "h", "Morning", MORNING, null, "2 years ago"),
                searchVideo("minutes0030", "i", "Morning", MORNING, null, "30 minutes ago"),
                searchVideo("oneYearKo01", "j", "Morning", MORNING, null, "1년 전"),
                searchVideo("minutesKo05", "k", "Morning", MORNING, null, "5분 전")));
        // The unreadable age comes first, then the rest by unit from minutes up to years, English
        // and Korean forms interleaved.
        assertEquals(List.of("unreadable0", "minutes0030", "minutesKo05", "streamed003", "tenHoursKo1",
                "oneDayKo001", "fiveDays001", "twoWeeks001", "twoMonthsKo", "oneYearKo01", "twoYears001"),
                ids(scraper.getVideoList("")));
        // All eleven entries belong to MORNING, so that channel's own list holds all of them too.
        assertEquals(11, scraper.getVideoList(MORNING).size());
    }

    @Test
    public void videosOfUnconfiguredChannelsAreDroppedUnlessKeepAllVideo() throws Exception {
        String page = page(
                searchVideo("configured1", "Yoga", "Stretch Studio", STRETCH, null, "1 day ago"),
                searchVideo("unconfigure", "Pasta", "Kitchen", "UCkitchenCorner00000009", null, "2 days ago"),
                // Known only by its canonicalBaseUrl.
                searchVideo("canonical01", "Breath", "Calm", "UCunknownBrowseId000000", CALM, "3 days ago"));
        AppHost.deliverPage(page);
        // The Kitchen channel is not configured and is dropped; canonical01's browseId is unknown
        // but its canonicalBaseUrl is CALM, so it is kept and filed under CALM.
        assertEquals(List.of("configured1", "canonical01"), ids(scraper.getVideoList("")));
        assertEquals(List.of("canonical01"), ids(scraper.getVideoList(CALM)));

        // A fresh init before the second delivery; the assertion's exact three ids show the lists
        // start empty again.
        initAsTheSplashDoes();
        // With keepAllVideo on, the unconfigured video stays too, all three in age order.
        AppHost.setField(YoutubeScraper.class, scraper, "keepAllVideo", true);
        AppHost.deliverPage(page);
        assertEquals(List.of("configured1", "unconfigure", "canonical01"), ids(scraper.getVideoList("")));
    }

    @Test
    public void escapedQuotesStayInTheTitle() throws Exception {
        // The Java literal puts \"Om\" into the page JSON; the scraper must turn the escaped
        // quotes back into plain quotes.
        AppHost.deliverPage(page(searchVideo("quoted00001", "Say \\\"Om\\\" daily", "Morning", MORNING, null, "1 day ago")));
        assertEquals("Say \"Om\" daily", scraper.getVideoList("").get(0).getTitle());
    }

    @Test
    public void fieldsALiveVideoLacksStayEmpty() throws Exception {
        // Removing publishedTimeText and lengthText makes an entry like a live video; both must
        // read as empty strings, and the next entry's values must not leak into it.
        AppHost.deliverPage(page(
                searchVideo("liveNow0001", "Live", "Morning", MORNING, null, "")
                        .replace("\"publishedTimeText\":{\"simpleText\":\"\"},\"lengthText\":{\"simpleText\":\"10:00\"},", ""),
                searchVideo("dayOld00001", "Day", "Morning", MORNING, null, "1 day ago")));
        List<YoutubeVideo> search = scraper.getVideoList("");
        assertEquals(List.of("", ""), List.of(search.get(0).getDate(), search.get(0).getDuration()));
        assertEquals(List.of("1 day ago", "10:00"), List.of(search.get(1).getDate(), search.get(1).getDuration()));

        // Makes STRETCH the pending channel, so the next page is filed under it.
        scraper.loadChannelUrl(STRETCH, "https://www.youtube.com/channel/stretch/videos");
        AppHost.deliverPage(page(channelVideo("liveNow0002", "Live")
                .replace("\"publishedTimeText\":{\"simpleText\":\"2 days ago\"},", ""), channelVideo("twoDays0001", "Two")));
        assertEquals(List.of("", "2 days ago"), List.of(scraper.getVideoList(STRETCH).get(0).getDate(),
                scraper.getVideoList(STRETCH).get(1).getDate()));
    }

    @Test
    public void pageDataIsHandedOnOnTheMainThread() throws Exception {
        List<Thread> threads = new ArrayList<>();
        scraper.setOnDataLoadedListener(() -> threads.add(Thread.currentThread()));
        AppHost.deliverPage(page(searchVideo("dayOld00001", "Day", "Morning", MORNING, null, "1 day ago")));
        // showHTML ran on another thread, so a single call on the main looper's thread shows the
        // scraper posted the listener call back.
        assertEquals(List.of(Looper.getMainLooper().getThread()), threads);
    }

    @Test
    public void loadChannelUrlLoadsOnePageAtATimeAndNotAgainWhenFull() throws Exception {
        scraper.loadChannelUrl(STRETCH, "https://www.youtube.com/channel/stretch/videos");
        scraper.loadChannelUrl(CALM, "https://www.youtube.com/channel/calm/videos");
        // While the STRETCH load is pending, the CALM request does not reach the WebView.
        assertEquals("https://www.youtube.com/channel/stretch/videos", lastLoadedUrl());

        // Thirty entries, the size the test treats as a full channel.
        String[] thirty = new String[30];
        for (int i = 0; i < thirty.length; i++) {
            thirty[i] = channelVideo(String.format("stretch%04d", i), "Stretch " + i);
        }
        AppHost.deliverPage(page(thirty));
        assertEquals(30, scraper.getVideoList(STRETCH).size());
        scraper.loadChannelUrl(STRETCH, "https://www.youtube.com/channel/stretch/videos?again");
        // A full channel is not fetched again; the WebView gets a javascript: URL instead.
        assertEquals(true, lastLoadedUrl().startsWith("javascript:"));
        scraper.loadChannelUrl(CALM, "https://www.youtube.com/channel/calm/videos");
        // CALM, still empty, now loads because the STRETCH page has arrived.
        assertEquals("https://www.youtube.com/channel/calm/videos", lastLoadedUrl());
    }

    @Test
    public void popularLoadsOnlyOnce() throws Exception {
        // popular is kept as a list of its own, like a channel id.
        scraper.loadChannelUrl("popular", "https://www.youtube.com/results?popular");
        assertEquals("https://www.youtube.com/results?popular", lastLoadedUrl());
        AppHost.deliverPage(page(searchVideo("popular0001", "Flow", "Morning", MORNING, null, "1 day ago")));
        assertEquals(1, scraper.getVideoList("popular").size());
        scraper.loadChannelUrl("popular", "https://www.youtube.com/results?popular&again");
        // Even with a single video, popular is not fetched again and only runs JavaScript.
        assertEquals(true, lastLoadedUrl().startsWith("javascript:"));
    }

    private static String lastLoadedUrl() throws Exception {
        // The URL most recently passed to the scraper's WebView.
        return shadowOf(AppHost.webView()).getLastLoadedUrl();
    }

    private static List<String> ids(List<YoutubeVideo> videos) {
        // Ids in list order, for comparing whole lists at once.
        List<String> ids = new ArrayList<>();
        for (YoutubeVideo video : videos) {
            ids.add(video.getId());
        }
        return ids;
    }
}
