/*
 * Runs the real start-up path end to end. The launcher resolves to SplashActivity, which has the
 * scraper load a search over the three configured channels. A recorded search page from the test
 * resources is handed over, and the splash then waits for its interstitial, which letAdsFail lets
 * fail offline. The MainActivity the splash starts is checked for its tabs and recent list, and
 * each row is printed.
 */
package com.fenrorix.yogatube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrorix.channel_library.YoutubeVideo;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: the launcher activity, the first search page handed over as the WebView would, the
 * ads failing as offline, then the main screen. Prints what that screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void splashOpensMainScreenWithRecentVideos() throws Exception {
        Activity splash = AppHost.launch();
        assertTrue(splash instanceof SplashActivity);
        // The first search joins the three channel queries with | and adds this sp parameter;
        // changing the configured channels changes this URL.
        assertEquals("https://www.youtube.com/results?search_query="
                        + "\"morning yoga flow\"|\"stretch studio yoga\"|\"calm breath yoga\"&sp=CAI%253D",
                shadowOf(AppHost.webView()).getLastLoadedUrl());

        String page;
        // The leading slash reads from the test classpath root; if the resource is absent in is
        // null and readAllBytes throws.
        try (InputStream in = getClass().getResourceAsStream("/search_results.html")) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        AppHost.deliverPage(page);
        // The interstitial is still pending, so the splash waits for it.
        assertEquals(null, shadowOf(splash).peekNextStartedActivity());
        // Waits until the splash has started its next activity; peek leaves the intent in place
        // for getNextStartedActivity below.
        AppHost.letAdsFail(() -> shadowOf(splash).peekNextStartedActivity() != null);
        // Starting the intent the splash itself sent shows that it targets MainActivity.
        MainActivity main = (MainActivity) AppHost.start(shadowOf(splash).getNextStartedActivity()).get();
        assertTrue(splash.isFinishing());

        TabLayout tabs = main.findViewById(R.id.tabs);
        List<String> tabTexts = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            tabTexts.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        // Printed so a run shows what the screen holds, alongside the assertions.
        System.out.println("Main screen tabs: " + tabTexts);

        ListView list = main.findViewById(R.id.videoList);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            YoutubeVideo video = (YoutubeVideo) list.getAdapter().getItem(i);
            ids.add(video.getId());
            // Builds a fresh row for each item so its text views can be read.
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("Recent " + (i + 1) + ": " + text(row, R.id.videoTitle) + " | "
                    + text(row, R.id.videoChannel) + " | " + text(row, R.id.imageViewText) + " | "
                    + text(row, R.id.videoViewCount) + " | " + text(row, R.id.videoDate));
        }
        assertEquals(3, tabTexts.size());
        // The recorded page's two videos in the order the scraper sorted them.
        assertEquals(List.of("yogaVid0002", "yogaVid0001"), ids);
        View first = list.getAdapter().getView(0, null, list);
        // The first row's title, channel, duration, view count and date as the row shows them.
        assertEquals(List.of("Hip Opening Stretch", "Stretch Studio", "15:02", "3.4K views", "5 hours ago"),
                List.of(text(first, R.id.videoTitle), text(first, R.id.videoChannel), text(first, R.id.imageViewText),
                        text(first, R.id.videoViewCount), text(first, R.id.videoDate)));
        // The loading panel is hidden once the list is filled.
        assertEquals(View.GONE, main.findViewById(R.id.loadingPanel).getVisibility());
    }

    private static String text(View row, int id) {
        // Assumes the id names a TextView inside the row.
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
