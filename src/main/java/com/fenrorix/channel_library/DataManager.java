/*
 * Keeps app-wide data in one instance created by init: the channels parsed from the channels.xml
 * asset, a combined search query built from them, and a stored flag for the policy page. The
 * constructor runs the steps in a fixed order, parse first, then query, then preferences, because
 * the query is built from the parsed list. getInstance returns null until init has run, which
 * MainActivity checks to restart SplashActivity.
 */
package com.fenrorix.channel_library;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

// 프로그램 실행 중 중복적으로 사용될 데이터들을 한 곳에 몰아놓을 곳.
public class DataManager {

    /**
     * Returns the live list, not a copy; Channels and its adapter read this same object.
     */
    private List<ChannelInfo> channelList;
    public List<ChannelInfo> getChannelList() {
        return channelList;
    }

    private String query;

    /**
     * Set only by init; stays null until then.
     */
    private static DataManager instance = null;

    /**
     * Order matters: generateQuery walks channelList, so parsing must fill it first;
     * initPreferences is independent and loads the policy flag last.
     */
    public DataManager(Context context) {

        Log.d(getClass().getName(),"DataManager create");

        channelList = new ArrayList<>();

        parseChannelXML(context);

        Log.d(getClass().getName(),"DataManager created");

        printXML();

        generateQuery();

        initPreferences(context);

    }

    /**
     * Each call replaces the shared instance with a newly parsed one.
     */
    public  static DataManager init(Context context) {
        instance = new DataManager(context);
        return instance;
    }

    /**
     * Logs an error and returns null when init was never called, for example after the process was
     * restarted.
     */
    public static DataManager getInstance() {
        if (null == instance) {
            Log.e("DataManager", "DataManager init() should be called first");
        }

        return instance;
    }

    /**
     * Pull-parses channels.xml: each channel start tag creates a ChannelInfo that is added at
     * once, and later id, name, image_url, channel_url and query tags fill the newest one. Any
     * exception is caught and printed, so channels parsed before a failure stay in the list.
     */
    private void parseChannelXML(Context context) {

        Log.d(getClass().getName(),"Parse Channel XML");

        try {

            InputStream inputStream = context.getResources().getAssets().open("channels.xml");
            InputStreamReader inputreader = new InputStreamReader(inputStream);
            BufferedReader buffreader = new BufferedReader(inputreader);

            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = parserFactory.newPullParser();
            parser.setInput(buffreader);

            ChannelInfo channel = null;
            int eventType = parser.getEventType();
            while(eventType != XmlPullParser.END_DOCUMENT) {

                switch(eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;

                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("channel")) {
                            channel = new ChannelInfo();
                            channelList.add(channel);
                            Log.d("CONO", "Parse Channel XML: add new Channel");
                        }
                        else if ( null != channel ){
                            // Tags before the first channel tag are skipped because channel is
                            // still null; nextText reads the element's text and moves to its end
                            // tag.
                            if (parser.getName().equals("id")) {
                                channel.setId(parser.nextText());
                            } else if (parser.getName().equals("name")) {
                                channel.setName(parser.nextText());
                                Log.d("CONO", "Parse Channel XML: add new Channel" + channel.getName());
                            } else if (parser.getName().equals("image_url")) {
                                channel.setImageUrl(parser.nextText());
                            } else if (parser.getName().equals("channel_url")) {
                                channel.setChannelUrl(parser.nextText());
                            } else if (parser.getName().equals("query")) {
                                channel.setQuery(parser.nextText());
                            }
                        }
                        break;

                }

                // Advances to the next event; the loop stops at END_DOCUMENT.
                eventType = parser.next();
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void printXML() {

        Log.d(getClass().getName(),"Print XML");

        for ( ChannelInfo info : channelList ) {
            Log.d(getClass().getName(),"Print XML " + info.getName() + "," + info.getChannelUrl());
        }
    }

    /**
     * Joins each channel's quoted query with a vertical bar, so queries a and b give "a"|"b" as
     * the combined search term.
     */
    private void generateQuery() {
        List<String> query = new ArrayList<String>();

        for ( ChannelInfo info : channelList ) {
            if (false == info.getQuery().isEmpty()) {
                query.add(info.getQuery());
            }
        }

        this.query = TextUtils.join("|", query);
    }

    public String getQuery() {
        return query;
    }

    /**
     * Linear search returning the first channel whose id matches, with TextUtils.equals treating
     * two nulls as equal; an unknown id gives an empty string.
     */
    public String getChannelName(String id) {

        for ( ChannelInfo info : channelList ) {
            if ( TextUtils.equals(info.getId(), id)) {
                return info.getName();
            }
        }

        return "";
    }

    // 앱 시작후 정책 페이지를 보여줄 것인지 말 것인지의 정책 셋팅
    private int policy;

    /**
     * The flag lives in the private preferences file "pref"; 0, the default when nothing is
     * stored, means the policy page should be shown.
     */
    private void initPreferences(Context context) {
        SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        policy = pref.getInt("policy", 0);
    }

    public boolean isShowPolicy() {
        return 0 == policy;
    }
    /**
     * Stores 1 both in preferences and in the field, so isShowPolicy turns false now and in later
     * launches; apply writes asynchronously.
     */
    public void checkPolicy(Context context) {

        SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("policy", 1);
        editor.apply();
        policy = 1;

    }
}
