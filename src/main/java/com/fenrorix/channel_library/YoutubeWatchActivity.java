/*
 * Plays a chosen video in a YouTube player and lists the same channel's videos below it; tapping a
 * row loads that video into the same player. onCreate reads channel_id and videoID from the
 * intent, starts player initialization and fills the list from YoutubeScraper. The player comes
 * back through onInitializationSuccess and is stored in myPlayer. The click handler and the pause
 * and release steps all check myPlayer for null before using it. If DataManager has no instance,
 * the activity hands off to the splash screen instead.
 */
package com.fenrorix.channel_library;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.Nullable;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class YoutubeWatchActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {

    /**
     * Tags the recovery dialog so onActivityResult can recognize its result and retry
     * initialization.
     */
    private static final int RECOVERY_REQUEST = 1;
    private YouTubePlayerView youTubeView;

    private YouTubePlayer myPlayer;
    private WebSettings webSettings;
    private String videoID;

    private VideoListAdapter adapter;
    /**
     * A separate copy of the scraper's list, so click position i lines up with the adapter row
     * built from the same list.
     */
    private List<YoutubeVideo> videoList;
    private ListView listView;
    private Map<String,String> extraHeaders;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Android requires super.onCreate even when the activity finishes at once.
        super.onCreate(savedInstanceState);
        // Without shared data the screen cannot be built, so the splash screen is restarted, this
        // activity finishes and returns before any layout is set.
        if (DataManager.getInstance() == null){
            Intent intent = new Intent(this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }
        setContentView(R.layout.activity_youtube_watch);

        youTubeView = findViewById(R.id.youtube_view);
        youTubeView.initialize(getYoutubeAPIKEY(), this);

        Intent intent = getIntent();

        intent.getStringExtra("url");
        String channelID = intent.getStringExtra("channel_id");
        videoID = intent.getStringExtra("videoID");

        videoList = new ArrayList<>();
        videoList.addAll(YoutubeScraper.getInstance().getVideoList(channelID));
        adapter = new VideoListAdapter(getApplicationContext(), videoList);

        listView = findViewById(R.id.videoList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ListView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The player may not exist yet, or initialization may have failed, so a tap does
                // nothing until myPlayer is set.
                if (myPlayer != null) {
                    myPlayer.loadVideo(videoList.get(i).getId());
                }
            }
        });

        myPlayer = null;
        Log.d(getClass().getSimpleName(),"onActivityCreated()");
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        // The player is kept in myPlayer; only a freshly created one loads videoID.
        myPlayer = player;
        // A restored player keeps its earlier state, so only a new one loads videoID.
        if (!wasRestored) {
            player.loadVideo(videoID);
            myPlayer.setOnFullscreenListener(new YouTubePlayer.OnFullscreenListener(){
                @Override
                public void onFullscreen(boolean b) {
                    Log.d("SUAH","onFullScreen");
                }
            });
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
        // A recoverable error shows a dialog whose outcome returns to onActivityResult with
        // RECOVERY_REQUEST. Any other error is only logged.
        if (errorReason.isUserRecoverableError()) {
            errorReason.getErrorDialog(this, RECOVERY_REQUEST).show();
        } else {
            Log.d(getClass().getName(), String.format("Error initializing YouTube player: %s", errorReason));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RECOVERY_REQUEST) {
            // Retry initialization if user performed a recovery action
            getYouTubePlayerProvider().initialize(getYoutubeAPIKEY(), this);
        }
    }

    /**
     * The player view itself is the provider, so the retry re-initializes the same view.
     */
    protected YouTubePlayer.Provider getYouTubePlayerProvider() {
        return youTubeView;
    }

    @Override
    public void onPause() {
        // Pause the video when the app goes to the background.
        if (myPlayer != null && myPlayer.isPlaying()) {
            myPlayer.pause();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        // Pause the video when the app goes to the background.
        if (myPlayer != null && myPlayer.isPlaying()) {
            myPlayer.pause();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Free up player resources when finished.
        if(myPlayer != null) {
            // Release runs only if a player was ever received.
            myPlayer.release();
        }
        super.onDestroy();
    }

    /**
     * The key comes from a string resource and is used both for the first initialization and for
     * the retry.
     */
    public String getYoutubeAPIKEY(){
        return getString(R.string.youtube_api_key);
    }
}
