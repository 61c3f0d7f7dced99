/*
 * Scrapes video listings by loading pages into a hidden WebView that uses a desktop user agent.
 * When a page finishes, injected script hands the whole HTML back through the JSBridge interface.
 * The handler parses it on the main thread and routes it by currentChannel: empty means the main
 * search, "popular" the popular search, and any other value one channel's page. Results fill the
 * search list, the popular list or the per-channel map, and the single listener is told through
 * onDataLoaded. currentChannel also marks a pending load, so only one channel or popular load runs
 * at a time.
 */
package com.fenrorix.channel_library;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;

public class YoutubeScraper {
    private WebView webView;
    private WebSettings webSettings;

    /**
     * Single shared instance, replaced by each init call.
     */
    private static YoutubeScraper instance;

    /**
     * Main search results, newest first after sortVideoList; a new list replaces it on each search
     * load.
     */
    private List<YoutubeVideo> videoList;
    private List<YoutubeVideo> popularVideoList;
    private String url;
    private Map<String, String> extraHeaders;
    private String currentChannel;

    /**
     * Keyed by configured channel id. Each value is the live list that getVideoList hands out, and
     * it grows in place.
     */
    private Map<String, List<YoutubeVideo>> videoPerChannel;
    private List<String> loadedChannel;

    /**
     * When true, search results from channels outside the map are kept instead of dropped.
     */
    private boolean keepAllVideo;

    /**
     * Logs an error but still returns null when init has not run, so callers fail on first use.
     */
    public static YoutubeScraper getInstance() {
        if(instance == null) {
            Log.e("YoutubeScraper", "YoutubeScraper init() should be called first");
        }
        return instance;
    }
    public static YoutubeScraper init(Context context) {
        instance = new YoutubeScraper(context);
        return instance;
    }

    public interface OnDataLoadListener {
        public void onDataLoaded();
    }

    OnDataLoadListener callback;
    public void setOnDataLoadedListener(OnDataLoadListener listener) {
        callback = listener;
    }

    /**
     * Requires DataManager to be initialized, since init reads its channel list.
     */
    public YoutubeScraper(Context context) {
        webView = new WebView(context);
        currentChannel = "";
        videoList = new ArrayList<>();
        popularVideoList = new ArrayList<>();
        videoPerChannel = new HashMap<>();
        loadedChannel = new ArrayList<>();

        keepAllVideo = context.getString(R.string.keep_all_video).equals("yes");
        init();
    }

    /**
     * Files each search result under its channel id, falling back to the canonical base URL value
     * when the id has no entry. Because it appends in list order, each channel's list keeps the
     * sorted order of the search.
     */
    private void initVideoPerChannel() {
        for(YoutubeVideo video : videoList) {
            String channel_id = video.getChannel_id();
            String canonical_channel_id = video.getCanonical_channel_id();
            if(videoPerChannel.containsKey(channel_id)) {
                videoPerChannel.get(channel_id).add(video);
            } else if(!canonical_channel_id.isEmpty() && videoPerChannel.containsKey(canonical_channel_id)) {
                videoPerChannel.get(canonical_channel_id).add(video);
            } else {
                Log.e(getClass().getName(), "initVideoPerChannel error : " + channel_id + " doesn't exist");
            }
        }
    }

    /**
     * Appends only the videos whose id is not already in the channel's list, keeping existing
     * entries and their order. For example, existing ids a,b with incoming b,c leave a,b,c. Each
     * incoming video is checked by a linear scan of the list.
     */
    private void updateVideoPerChannel(String channel_id, List<YoutubeVideo> videos) {
        Log.d(getClass().getName(), "updateVideoPerChannel");
        if(!videoPerChannel.containsKey(channel_id)) {
            Log.e(getClass().getName(), "updatevideoPerChannel error : " + channel_id + " doesn't exist");
            return;
        }
        List<YoutubeVideo> videoListPerChannel = videoPerChannel.get(channel_id);
        for(YoutubeVideo existVideo : videoListPerChannel) {
            Log.d(getClass().getName(), "exists " + existVideo.getId() + ".");
        }
        for(YoutubeVideo video : videos) {
            boolean exists = false;
            for(YoutubeVideo existVideo : videoListPerChannel) {
                if(video.getId().equals(existVideo.getId())) {
                    exists = true;
                    break;
                }
            }
            if(!exists) {
                videoListPerChannel.add(video);
                Log.d(getClass().getName(), "add " + video.getId() + ".");
            }
        }
    }

    /**
     * Called from the constructor. The map entries must exist before any page is parsed, since
     * search filtering and channel updates both check membership.
     */
    public void init() {
        webView.setVisibility(View.INVISIBLE);

        webView.addJavascriptInterface(new JSHtmlInterface(), "JSBridge");
        WebViewClient client = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(getClass().getName(), "onPageFinished!!");
                // The script reads the document's html element in the page and passes it as a
                // string to showHTML.
                webView.loadUrl("javascript:window.JSBridge.showHTML" +
                        "('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
            }
        };

        webView.setWebViewClient(client);
        webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setGeolocationEnabled(true);
        // Set before any load so that pages arrive in the desktop layout the parsers search.
        setDesktopMode(webView, true);

        for(ChannelInfo channel : DataManager.getInstance().getChannelList()) {
            List<YoutubeVideo> videoListPerChannel = new ArrayList<>();
            videoPerChannel.put(channel.getId(), videoListPerChannel);
        }
    }

    public void loadUrl(String url) {
        Log.d(getClass().getName(), "loadUrl " + url);
        webView.loadUrl(url);
    }

    /**
     * Checks guards in order. An empty id is ignored, popular is skipped once it has results, and
     * a channel with 30 or more videos is skipped. While another load is pending (currentChannel
     * not empty), the request is dropped, not queued, so callers must retry after onDataLoaded.
     */
    public void loadChannelUrl(String channel_id, String url) {
        Log.d(getClass().getName(), "loadChannelUrl channel: "
                + channel_id + ", url: " + url + ", current channel is " + currentChannel);
        if(channel_id.isEmpty()) return;

        if(channel_id.equals("popular") && popularVideoList.size() > 0) {
            return;
        } else if(videoPerChannel.containsKey(channel_id)
                && videoPerChannel.get(channel_id).size() >= 30)
        {
            Log.d(getClass().getName(), "loadChannelUrl " + videoPerChannel.get(channel_id).size());
            return;
        }

        if(!currentChannel.isEmpty()) {
            return;
        }
        Log.d(getClass().getName(), "loadChannelUrl success");
        // Set before the load so that showHTML routes the resulting page to this channel.
        currentChannel = channel_id;

        webView.loadUrl(url);
    }

    /**
     * Scans every occurrence of the substring ideoRenderer, which matches renderer names that
     * differ only in the case of their first letter, and reads one video from each. A null result
     * marks a video from a filtered-out channel and is skipped.
     */
    private List<YoutubeVideo> parseSearch(String html) {
        Log.d(getClass().getName(), "parseSearch()");
        List<YoutubeVideo> videoList = new ArrayList<>();
        int index = 0;
        while(true) {
            index = moveToString(html, index, "ideoRenderer");
            Log.d(getClass().getName(), "first index is " + index);
            if(index == -1) break;
            YoutubeVideo video = getNextVideoFromSearch(html, index);
            if(video != null) {
                videoList.add(video);
            }
            // Stepping one past the match makes the next indexOf find the following occurrence
            // rather than the same one.
            index++;
        }
        return videoList;
    }

    private List<YoutubeVideo> parseChannel(String html) {
        Log.d(getClass().getName(), "parseChannel()");
        List<YoutubeVideo> videoList = new ArrayList<>();
        int index = 0;
        while(true) {
            index = moveToString(html, index, "ideoRenderer");
            Log.d(getClass().getName(), "first index is " + index);
            if(index == -1) break;
            YoutubeVideo nextVideo = getNextVideoFromChannel(html, index);
            // No filtering here: every match yields a video attributed to currentChannel.
            videoList.add(nextVideo);
            index++;
        }
        return videoList;
    }


    private int moveToString(String html, int startIndex, String key) {
        return html.indexOf(key, startIndex);
    }

    /**
     * Reads the quoted value after the next colon at or past startIndex, then JSON-unescapes it.
     * For example, videoId":"abc" gives abc. In text":"a\"b" the first closing quote has one
     * backslash before it, so it is skipped and the result is a"b.
     */
    private String getNextValue(String html, int startIndex) {
        int index = html.indexOf(":", startIndex);
        int startQuoteIndex = html.indexOf("\"", index);
        int endQuoteIndex = html.indexOf("\"", startQuoteIndex + 1);

        // skip escaped quotes inside the value: those after an odd number of backslashes
        while(countBackslashesBefore(html, endQuoteIndex) % 2 == 1) {
            endQuoteIndex = html.indexOf("\"", endQuoteIndex + 1);
        }

        String value = html.substring(startQuoteIndex + 1, endQuoteIndex);
        Log.d(getClass().getName(), "getNextValue: " + value);

        return StringEscapeUtils.unescapeJson(value);
    }

    /**
     * Counts the run of backslashes directly before index. An even count means they escape each
     * other, so the quote does close the value.
     */
    private int countBackslashesBefore(String html, int index) {
        int count = 0;
        while(html.charAt(index - 1 - count) == '\\') {
            count++;
        }
        return count;
    }

    /**
     * Returns the key only if it starts fewer than 50 characters after startIndex; a match at
     * startIndex + 49 is returned, while one at + 50 gives -1. Used to tell whether a
     * canonicalBaseUrl belongs to the byline just read.
     */
    private int peekString(String html, int startIndex, String key) {
        int peekRange = 50;
        int index = html.indexOf(key, startIndex);
        if(index != -1 && (index - startIndex  < peekRange)) {
            return index;
        }
        return -1;
    }

    /**
     * Reads the fields in page order, each search starting where the previous field was found, so
     * that all values come from the same renderer block.
     */
    private YoutubeVideo getNextVideoFromSearch(String html, int startIndex) {
        Log.d(getClass().getName(), "getNextVideoFromSearch " + startIndex);
        int videoIDIndex;
        int titleIndex;
        int channelIndex;
        int channelIDIndex;
        int dateIndex;
        int durationIndex;
        int viewIndex;
        String id;
        String title;
        String channel;
        String channel_id;
        String canonical_channel_id = "";
        String date;
        String duration;
        String view_count;

        videoIDIndex = moveToString(html, startIndex, "videoId");
        id = getNextValue(html, videoIDIndex);

        // The title is the first text after title and run, searched from the video id onward.
        titleIndex = moveToString(html, videoIDIndex, "title");
        titleIndex = moveToString(html, titleIndex, "run");
        titleIndex = moveToString(html, titleIndex, "text");
        title = getNextValue(html, titleIndex);

        channelIndex = moveToString(html, titleIndex, "longBylineText");
        channelIndex = moveToString(html, channelIndex, "runs");
        channelIndex = moveToString(html, channelIndex, "text");
        channel = getNextValue(html, channelIndex);

        channelIDIndex = moveToString(html, channelIndex, "browseEndpoint");
        channelIDIndex = moveToString(html, channelIDIndex, "browseId");
        channel_id = getNextValue(html, channelIDIndex);

        // The canonical value is read only when it sits just after browseId, so a value from a
        // later block is not taken.
        if(peekString(html, channelIDIndex, "canonicalBaseUrl") != -1) {
            channelIDIndex = moveToString(html, channelIDIndex, "canonicalBaseUrl");
            canonical_channel_id = getNextValue(html, channelIDIndex);
        }

        // A live stream has no date or length. Such a field stays empty rather than being read
        // from the next video, which starts at nextVideoIndex.
        int nextVideoIndex = moveToString(html, startIndex + 1, "ideoRenderer");
        if(nextVideoIndex == -1) nextVideoIndex = html.length();

        date = "";
        dateIndex = moveToString(html, channelIDIndex, "publishedTimeText");
        if(dateIndex == -1 || dateIndex > nextVideoIndex) {
            // With no date, the next search resumes from the channel id position, keeping the
            // cursor inside this video.
            dateIndex = channelIDIndex;
        } else {
            dateIndex = moveToString(html, dateIndex, "simpleText");
            date = getNextValue(html, dateIndex);
        }

        duration = "";
        durationIndex = moveToString(html, dateIndex, "lengthText");
        if(durationIndex == -1 || durationIndex > nextVideoIndex) {
            durationIndex = dateIndex;
        } else {
            durationIndex = moveToString(html, durationIndex, "simpleText");
            duration = getNextValue(html, durationIndex);
        }

        viewIndex = moveToString(html, durationIndex, "shortViewCountText");
        viewIndex = moveToString(html, viewIndex, "simpleText");
        view_count = getNextValue(html, viewIndex);

        boolean valid_video = false;
        // Either form counts: the browse id or the canonical base URL value, matched against the
        // configured channel ids.
        if(videoPerChannel.containsKey(channel_id) || (!canonical_channel_id.isEmpty()
                && videoPerChannel.containsKey(canonical_channel_id))) {
            valid_video = true;
        }
        // A video whose channel id isn't in the videoPerChannel map is dropped,
        // unless keepAllVideo is set
        if(!keepAllVideo && !valid_video) {
            Log.d(getClass().getName(), "getNextVideo() remove invalid video " + id);
            return null;
        } else {
            YoutubeVideo video = new YoutubeVideo(id,
                    title,
                    channel,
                    channel_id,
                    view_count,
                    duration,
                    date,
                    canonical_channel_id);
            Log.d(getClass().getName(), "getNextVideo() " + video);
            return video;
        }
    }

    /**
     * A channel page's renderer carries no byline, so the channel name and id come from
     * currentChannel. This holds only while a channel load is in flight, and showHTML ensures that
     * by calling parseChannel before clearing it.
     */
    private YoutubeVideo getNextVideoFromChannel(String html, int startIndex) {
        Log.d(getClass().getName(), "getNextVideoFromChannel " + startIndex);
        int videoIDIndex;
        int titleIndex;
        int dateIndex;
        int viewCountIndex;
        int durationIndex;
        String id;
        String title;
        String date;
        String view_count;
        String duration;

        videoIDIndex = moveToString(html, startIndex, "videoId");
        id = getNextValue(html, videoIDIndex);

        titleIndex = moveToString(html, videoIDIndex, "title");
        titleIndex = moveToString(html, titleIndex, "simpleText");
        title = getNextValue(html, titleIndex);

        // As in the search, a field this video lacks stays empty.
        int nextVideoIndex = moveToString(html, startIndex + 1, "ideoRenderer");
        if(nextVideoIndex == -1) nextVideoIndex = html.length();

        date = "";
        dateIndex = moveToString(html, titleIndex, "publishedTimeText");
        if(dateIndex == -1 || dateIndex > nextVideoIndex) {
            dateIndex = titleIndex;
        } else {
            dateIndex = moveToString(html, dateIndex, "simpleText");
            date = getNextValue(html, dateIndex);
        }

        viewCountIndex = moveToString(html, dateIndex, "shortViewCountText");
        viewCountIndex = moveToString(html, viewCountIndex, "simpleText");
        view_count = getNextValue(html, viewCountIndex);

        duration = "";
        // The length sits in a thumbnail overlay and is read only if that overlay starts before
        // the next video.
        durationIndex = moveToString(html, viewCountIndex, "thumbnailOverlayTimeStatusRenderer");
        if(durationIndex != -1 && durationIndex < nextVideoIndex) {
            durationIndex = moveToString(html, durationIndex, "simpleText");
            duration = getNextValue(html, durationIndex);
        }

        YoutubeVideo video = new YoutubeVideo(id,
                title,
                DataManager.getInstance().getChannelName(currentChannel),
                currentChannel,
                view_count,
                duration,
                date,
                "");
        Log.d(getClass().getName(), "getNextVideo() " + video);
        return video;
    }

    /**
     * Returns the live list objects, not copies. An empty id gives the search list, "popular" the
     * popular list, and a configured channel its map list; anything else is logged and gives null.
     */
    public List<YoutubeVideo> getVideoList(String channel_id) {
        if(channel_id.isEmpty()){
            return videoList;
        } else if(channel_id.equals("popular")) {
            return popularVideoList;
        } else if(videoPerChannel.containsKey(channel_id)) {
            return videoPerChannel.get(channel_id);
        } else {
            Log.e(getClass().getName(), "getVideoList error : " + channel_id + " doesn't exist");
            return null;
        }
    }

    /**
     * Sets a fixed desktop browser user-agent, a wide viewport and overview mode, then reloads the
     * view.
     */
    public void setDesktopMode(WebView webView, boolean enabled) {
        String newUserAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_14_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/76.0.3809.100 Safari/537.36\"";
        webView.getSettings().setUserAgentString(newUserAgent);
        webView.getSettings().setUseWideViewPort(enabled);
        webView.getSettings().setLoadWithOverviewMode(enabled);

        webView.reload();
    }

    /**
     * Called from page script under the name JSBridge, on the WebView's background thread; the
     * page is handled on the main thread, where the lists are read and loads are started.
     * currentChannel picks the target. Empty
     * means the initial search, which is also sorted and filed per channel. The "popular" and
     * channel branches clear currentChannel so the next loadChannelUrl can proceed.
     */
    private class JSHtmlInterface {
        @JavascriptInterface
        public void showHTML(final String html) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Log.d(getClass().getName(), "START!!!");
                    int index = html.indexOf("videoId");
                    Log.d(getClass().getName(), "index is " + index);
                    if(index > -1) {
                        Log.d(getClass().getName(), html.substring(index - 30, index + 200));
                    }
                    if(currentChannel.isEmpty()) {
                        videoList = parseSearch(html);
                        // Sorting comes first so that initVideoPerChannel files each channel's
                        // videos newest first.
                        sortVideoList();
                        initVideoPerChannel();
                        // The search branch leaves currentChannel empty, as it already was.
                        callback.onDataLoaded();
                    } else if(currentChannel.equals("popular")) {
                        popularVideoList = parseSearch(html);
                        currentChannel = "";
                        callback.onDataLoaded();
                    } else {
                        List<YoutubeVideo> videoListPerChannel = parseChannel(html);
                        updateVideoPerChannel(currentChannel, videoListPerChannel);
                        currentChannel = "";
                        callback.onDataLoaded();
                    }
                }
            });
        }
    }

    /**
     * Sorts ascending by approximate hours since upload, so newer videos come first. Dates in
     * neither recognized form count as 0 and sort to the front, and Collections.sort is stable, so
     * ties keep their page order.
     */
    private void sortVideoList() {
        Collections.sort(videoList, new Comparator<YoutubeVideo>() {
            @Override
            public int compare(YoutubeVideo o1, YoutubeVideo o2) {
                return Integer.compare(getTime(o1), getTime(o2));
            }

            private int getTime(YoutubeVideo video) {
                // Strips the live-stream prefix in either language so the rest parses like a
                // normal relative date.
                String date = video.getDate().replace("Streamed ", "");
                date = date.replace("스트리밍 시간: ", "");
                if(date.endsWith(" 전")) {
                    return getTimeKorean(date);
                } else if(date.endsWith(" ago")) {
                    return getTimeEnglish(date);
                }
                return 0;
            }

            // Korean counterparts of the English units, using the same multipliers. For example,
            // "3일 전" gives 3 × 24 = 72. With no digits the key is the multiplier alone, and an
            // unlisted unit keeps the bare number. Minutes and seconds count as 0 hours.
            private int getTimeKorean(String date) {
                int multiply = 1;
                String parse = date;
                if(date.endsWith("시간 전")) {
                    multiply = 1;
                    parse = date.replace("시간 전", "");
                } else if(date.endsWith("일 전")) {
                    multiply = 24;
                    parse = date.replace("일 전", "");
                } else if(date.endsWith("주 전")) {
                    multiply = 168;
                    parse = date.replace("주 전", "");
                } else if(date.endsWith("개월 전")) {
                    multiply = 5040;
                    parse = date.replace("개월 전", "");
                } else if(date.endsWith("년 전")) {
                    multiply = 5040 * 12;
                    parse = date.replace("년 전", "");
                } else if(date.endsWith("분 전") || date.endsWith("초 전")) {
                    multiply = 0;
                }
                String numberOnly = parse.replaceAll("[^0-9]", "");
                int timeValue = 1;
                try {
                    timeValue = Integer.parseInt(numberOnly);
                } catch(NumberFormatException nfe) {
                    // keep the bare multiplier
                }
                return timeValue * multiply;
            }

            // Expects exactly "<number> <unit> ago". For example, "2 weeks ago" gives 2 × 168 =
            // 336 and "3 months ago" gives 15120. Any other token count gives 0, minutes and
            // seconds count as 0 hours, and a year as twelve months.
            private int getTimeEnglish(String date) {
                String[] tokens = date.split(" ");
                if(tokens.length != 3)    return 0;

                int value = 0;
                try {
                    // A non-numeric first token, as in "an hour ago", leaves value at 0, so the
                    // result is 0.
                    value = Integer.parseInt(tokens[0]);
                } catch(NumberFormatException nfe) {
                    // do nothing
                }

                // An unlisted unit keeps the bare number, as in the Korean case.
                if(tokens[1].startsWith("hour")) {
                    value = value * 1;
                } else if(tokens[1].startsWith("day")) {
                    value = value * 24;
                } else if(tokens[1].startsWith("week")) {
                    value = value * 168;
                } else if(tokens[1].startsWith("month")) {
                    value = value * 5040;
                } else if(tokens[1].startsWith("year")) {
                    value = value * 5040 * 12;
                } else if(tokens[1].startsWith("minute") || tokens[1].startsWith("second")) {
                    value = 0;
                }
                return value;
            }
        });
    }
}
