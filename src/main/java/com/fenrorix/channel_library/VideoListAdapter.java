/*
 * Adapts a YoutubeVideo list to list-view rows and loads thumbnails through its own Picasso
 * instance, which logs failed loads. The adapter holds the list by reference, so new data reaches
 * the view through updateVideoList followed by notifyDataSetChanged.
 */
package com.fenrorix.channel_library;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

public class VideoListAdapter extends BaseAdapter {
    private List<YoutubeVideo> videoList;
    private Context context;
    private Picasso picasso;

    public VideoListAdapter(Context context, List<YoutubeVideo> videoList) {
        this.context = context;
        this.videoList = videoList;
        // One Picasso instance per adapter, so this failure listener applies only here; each
        // failure is logged with the image URI and the exception.
        picasso = new Picasso.Builder(context)
                .listener(new Picasso.Listener()
                {
                    @Override
                    public void onImageLoadFailed(Picasso picasso, Uri uri, Exception exception)
                    {
                        Log.e("PICASSO", uri.toString(), exception);
                    }
                })
                .build();
    }

    /**
     * Swaps the reference and tells the list view, which redraws with the new count.
     */
    public void updateVideoList(List<YoutubeVideo> videoList) {
        this.videoList = videoList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return videoList.size();
    }

    @Override
    public Object getItem(int position) {
        return videoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay with a video when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call and the incoming convertView is not reused.
        // attachToRoot is false because the list view adds the row itself.
        convertView=LayoutInflater.from(context).inflate(R.layout.video_list_item, parent,false);
        TextView titleView = convertView.findViewById(R.id.videoTitle);
        titleView.setText(videoList.get(position).getTitle());

        ImageView imageView = convertView.findViewById(R.id.videoImage);
        picasso
                .load(videoList.get(position).getImage())
                .into(imageView);

        TextView durationView = convertView.findViewById(R.id.imageViewText);
        durationView.setText(videoList.get(position).getDuration());

        TextView channelView = convertView.findViewById(R.id.videoChannel);
        channelView.setText(videoList.get(position).getChannel_name());

        TextView viewCountView = convertView.findViewById(R.id.videoViewCount);
        viewCountView.setText(videoList.get(position).getView_count());

        TextView dateView = convertView.findViewById(R.id.videoDate);
        dateView.setText(videoList.get(position).getDate());

        // The tag carries the video id for code that holds the row view.
        convertView.setTag(videoList.get(position).getId());
        return convertView;
    }
}
