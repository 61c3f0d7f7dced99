/*
 * Shows the channel list from DataManager in a ListView and reports a tapped channel through
 * OnChannelSelectedListener. The adapter is built in onCreate, the layout inflated in
 * onCreateView, and the list view wired in onActivityCreated once the view exists. MainActivity
 * registers itself as the listener when the fragment attaches, before any click can arrive.
 */
package com.fenrorix.channel_library;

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
 * A {@link Fragment} that shows the list of channels.
 */
public class Channels extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private List<ChannelInfo> channelList;
    private ChannelListAdapter adapter;
    private ListView listView;

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    /**
     * Reads the shared list at construction, so DataManager.init must have run first; getInstance
     * otherwise returns null.
     */
    public Channels() {

        channelList = DataManager.getInstance().getChannelList();
    }


    // call back 함수
    public interface OnChannelSelectedListener {
        /**
         * Receives the tapped channel's page URL and id; MainActivity loads that channel's videos
         * from them.
         */
        void onChannelSelected(String channelUrl, String channelId);
    }

    OnChannelSelectedListener callback;

    public void setOnChannelSelectedListener(OnChannelSelectedListener callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter uses the same list object as DataManager, so rows and click positions refer
        // to the same entries.
        adapter = new ChannelListAdapter(getContext(), channelList);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // 목록 아이템 클릭 시 MainActivity 의 OnChannelSelect() 호출 되도록
        listView = getView().findViewById(R.id.channelList);
        // getView is non-null here because onCreateView has already returned the inflated layout.
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                Log.d("Channel Click event", channelList.get(i).getName() + " Clicked");
                // The clicked position indexes the same list the adapter shows; callback must be
                // set by then, which MainActivity does in onAttachFragment.
                callback.onChannelSelected(channelList.get(i).getChannelUrl(), channelList.get(i).getId());
            }
        });

        Log.d(getClass().getSimpleName(), "onActivityCreated()");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_channels, container, false);
    }

    /**
     * Forwards the URI only while a listener is attached; onDetach clears it.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
