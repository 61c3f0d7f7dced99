/*
 * Fragment that lists one channel's videos, or the main search list when the channel id is empty.
 * It takes the list object from YoutubeScraper and shows it through VideoListAdapter. The channel
 * id is also stored in the arguments so that a recreated fragment can fetch the same list in
 * onCreate, and the list view is wired in onActivityCreated. A tap asks the hosting MainActivity
 * to try an ad and then opens YoutubeWatchActivity. reloadVideoList re-fetches the list after the
 * scraper has loaded new data.
 */
package com.fenrorix.channel_library;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.List;

/**
 * A {@link Fragment} showing the list of videos of one channel.
 */
public class VideoList extends Fragment {
    OnVideoSelectedListener callback;
    public void setOnVideoSelectedListener(OnVideoSelectedListener listener) {
        callback = listener;
    }
    /**
     * Contract for a host that wants to learn which video was chosen, by channel id and video id.
     */
    public interface OnVideoSelectedListener {
        public void onVideoSelected(String channelID, String videoID);
    }
    private static final String ARG_CHANNEL_ID = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private ListView listView;
    private VideoListAdapter adapter;
    private List<YoutubeVideo> videoList;
    /**
     * An empty string selects the search list and "popular" the popular list; any other value is a
     * configured channel id, as in YoutubeScraper.getVideoList.
     */
    private String channelID;

    private OnFragmentInteractionListener mListener;

    public VideoList() {
        // Required empty public constructor
    }

    public VideoList(String channel_id) {
        channelID = channel_id;
        videoList = YoutubeScraper.getInstance().getVideoList(channel_id);
        // Kept in the arguments too, so that a fragment the system recreates finds its list.
        Bundle args = new Bundle();
        args.putString(ARG_CHANNEL_ID, channel_id);
        setArguments(args);
        Log.d(getClass().getName(), "VideoList() " + channel_id);
    }

    /**
     * Needed because the scraper replaces its search and popular lists with new objects on each
     * load, while channel lists grow in place. Re-reading the reference and notifying the adapter
     * covers both cases. Requires onCreate to have built the adapter first.
     */
    public void reloadVideoList() {
        videoList = YoutubeScraper.getInstance().getVideoList(channelID);
        adapter.updateVideoList(videoList);

        Log.d(getClass().getName(), "Reload video list() for " + channelID + "video list size is " + videoList.size());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system through the empty constructor.
        if (null == channelID) {
            channelID = getArguments().getString(ARG_CHANNEL_ID);
            videoList = YoutubeScraper.getInstance().getVideoList(channelID);
        }
        // The adapter holds this same list object, so items added in place appear once the adapter
        // is notified.
        adapter = new VideoListAdapter(getContext(), videoList);

        Log.d(getClass().getName(), "onCreate()");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listView = getView().findViewById(R.id.videoList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes this fragment's videoList, which reloadVideoList keeps
                // identical to the adapter's list.
                onVideoClick(videoList.get(position).getUrl(), channelID, videoList.get(position).getId());
            }
        });

        // The search list is already loaded before this screen opens, so its loading panel is
        // hidden at once; other lists leave the panel as it is.
        if(channelID.isEmpty()) {
            getView().findViewById(R.id.loadingPanel).setVisibility(View.GONE);
        }

        Log.d(getClass().getName(), "onActivityCreated()");
    }

    private void startYoutubeWatchActivity(String url, String channelID, String videoID) {
        // The cast requires MainActivity as the host and throws ClassCastException under any other
        // activity.
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.tryToShowAd();

        Intent intent = new Intent(mainActivity, YoutubeWatchActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("channel_id", channelID);
        intent.putExtra("videoID", videoID);
        mainActivity.startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_videos, container, false);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so that no event reaches a detached host.
        mListener = null;
    }

    private void onVideoClick(String videoURL, String channelID, String videoID) {
        startYoutubeWatchActivity(videoURL, channelID, videoID);
    }
    /**
     * Listener for interaction events coming from this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
