/*
 * Drives the app under Robolectric the way Android and the WebView would, so tests can go from the
 * launcher to any screen with no device or network. launch and start resolve intents through the
 * manifest and build real activities. deliverPage reaches the WebView held in the YoutubeScraper
 * singleton's private webView field, replays onPageFinished and then the JSBridge.showHTML
 * callback on a separate thread, and drains the main looper. page, searchVideo and channelVideo
 * build HTML whose ytInitialData holds renderer entries for the scraper to read. deliverPage
 * relies on the scraper having been initialised first, so that its WebView has a client and the
 * JSBridge interface.
 */
package com.fenrorix.yogatube;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.fenrorix.channel_library.YoutubeScraper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Does under Robolectric what Android and the WebView do for the app: starts the launcher
 * activity and the activities it starts, and hands a page's HTML to the scraper.
 */
final class AppHost {
    private AppHost() {
    }

    /** Starts the launcher activity that the manifest names, as Android's launcher would. */
    static Activity launch() throws Exception {
        // Finds the activity the manifest marks as MAIN/LAUNCHER; if none is found this is null
        // and start fails on it.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() has already taken the activity through create, start, resume and visible before
        // get() returns it.
        return start(intent).get();
    }

    /** Resolves an intent through the manifest, activity-aliases included, and starts it. */
    static ActivityController<? extends Activity> start(Intent intent) throws Exception {
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo;
        // For an activity-alias, name is the alias and targetActivity is the real class;
        // Class.forName on the alias name would fail, so the target wins.
        String name = info.targetActivity != null ? info.targetActivity : info.name;
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
    }

    /**
     * Lets offline ad requests fail until done: the ads SDK gives up 60 s of looper time after its
     * background thread has set its timer, which takes some real time.
     */
    static void letAdsFail(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds, about 5 s of real time and 100 minutes of looper time; if done never
        // turns true it returns quietly and leaves the caller's assertions to catch it.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            // The real sleep gives the SDK's background thread time to post its timer before the
            // looper clock moves; advancing first would pass the moment before the timer exists.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        }
    }

    /**
     * From the launcher to the main screen with the given first page, opened as the splash opens
     * it once its ad is done. The ad is not waited for: the ads SDK fails an offline request only
     * in the first test of a JVM, as its threads don't outlive Robolectric's reset between tests.
     */
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> launchToMain(String searchPage) throws Exception {
        Activity splash = launch();
        // The splash has already set up the scraper's WebView, so the page can be handed over at
        // once and MainActivity is built on a scraper that already holds these videos.
        deliverPage(searchPage);
        // MainActivity is started here directly because the splash's own intent to it appears only
        // after its ad has failed.
        return (ActivityController<MainActivity>) start(new Intent(splash, MainActivity.class));
    }

    static WebView webView() throws Exception {
        // Reflection on the private field; renaming it in YoutubeScraper breaks every test that
        // hands over pages.
        Field field = YoutubeScraper.class.getDeclaredField("webView");
        field.setAccessible(true);
        return (WebView) field.get(YoutubeScraper.getInstance());
    }

    /** Sets a field of the app's own classes that no member sets from outside. */
    static void setField(Class<?> owner, Object target, String name, Object value) throws Exception {
        // getDeclaredField searches only owner, not its superclasses, so owner must be the
        // declaring class; target is null for a static field.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /**
     * What the WebView does once a page has loaded: onPageFinished, then the page script calls
     * JSBridge.showHTML on the WebView's background thread.
     */
    static void deliverPage(String html) throws Exception {
        WebView webView = webView();
        ShadowWebView shadow = shadowOf(webView);
        // Passes the URL the scraper last loaded, as a real WebView reports the page it finished.
        shadow.getWebViewClient().onPageFinished(webView, shadow.getLastLoadedUrl());
        Object bridge = shadow.getJavascriptInterface("JSBridge");
        // Looked up on the bridge's runtime class; setAccessible still lets a public method of a
        // non-public class be invoked.
        Method showHTML = bridge.getClass().getMethod("showHTML", String.class);
        showHTML.setAccessible(true);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // A separate thread stands in for the WebView's JavaScript thread, which is what lets
        // tests check that the scraper posts its results back to the main looper.
        Thread thread = new Thread(() -> {
            try {
                showHTML.invoke(bridge, html);
            } catch (Throwable e) {
                // Errors, including an InvocationTargetException wrapping the scraper's own
                // exception, are kept and rethrown on the test thread where JUnit sees them.
                failure.set(e);
            }
        });
        thread.start();
        // join makes the handover synchronous, so everything showHTML posted is queued before the
        // idle below runs it.
        thread.join();
        if (failure.get() != null) {
            throw new AssertionError(failure.get());
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A page in the shape the scraper reads, around the given entries. */
    static String page(String... entries) {
        // Entries are joined with commas inside ytInitialData.contents, so no entries give an
        // empty array; 200 characters of footer text follow the list.
        return "<html><head><title>YouTube</title></head><body><script>var ytInitialData = {\"contents\":["
                + String.join(",", entries)
                + "],\"footer\":{\"text\":\"" + "-".repeat(200) + "\"}};</script></body></html>";
    }

    /** A search result entry. */
    static String searchVideo(String id, String title, String channel, String channelId,
                              String canonical, String date) {
        // A null canonical leaves canonicalBaseUrl out so the channel is known by browseId alone;
        // values are pasted unescaped, so a quote in a title must arrive already escaped as \".
        return "{\"videoRenderer\":{\"videoId\":\"" + id + "\",\"title\":{\"runs\":[{\"text\":\"" + title
                + "\"}]},\"longBylineText\":{\"runs\":[{\"text\":\"" + channel
                + "\",\"navigationEndpoint\":{\"browseEndpoint\":{\"browseId\":\"" + channelId + "\""
                + (canonical == null ? "" : ",\"canonicalBaseUrl\":\"" + canonical + "\"")
                + "}}}]},\"publishedTimeText\":{\"simpleText\":\"" + date
                + "\"},\"lengthText\":{\"simpleText\":\"10:00\"},\"shortViewCountText\":{\"simpleText\":\"1K views\"}}}";
    }

    /** A channel page entry. */
    static String channelVideo(String id, String title) {
        // Grid entries have a simpleText title and carry their duration in a thumbnail overlay
        // instead of lengthText; date and view count are fixed.
        return "{\"gridVideoRenderer\":{\"videoId\":\"" + id + "\",\"title\":{\"simpleText\":\"" + title
                + "\"},\"publishedTimeText\":{\"simpleText\":\"2 days ago\"},\"shortViewCountText\":{\"simpleText\":\"500 views\"},"
                + "\"thumbnailOverlays\":[{\"thumbnailOverlayTimeStatusRenderer\":{\"text\":{\"simpleText\":\"7:30\"}}}]}}";
    }
}
