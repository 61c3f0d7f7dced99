/*
 * Turns a list of ChannelInfo into ListView rows, each showing the channel name and an image
 * loaded by one Picasso instance built per adapter. Positions serve as item ids, and the list
 * passed in is read directly instead of being copied here.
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

// 채널목록 보여줄 어댑터 뷰

public class ChannelListAdapter extends BaseAdapter {

    private List<ChannelInfo> channelList;
    private Context context;
    Picasso picasso;

    public ChannelListAdapter(Context context, List<ChannelInfo> data) {
        this.context = context;
        this.channelList = data;

        // A private Picasso instance whose listener logs every failed image load with its URI and
        // exception.
        Picasso.Builder builder = new Picasso.Builder(context);
        builder.listener(new Picasso.Listener() {
            @Override
            public void onImageLoadFailed(Picasso picasso, Uri uri, Exception exception) {

                Log.e("PICASSO", uri.toString(), exception);
            }
        });

        picasso = builder.build();

    }
    @Override
    public int getCount() {
        return channelList.size();
    }

    @Override
    public Object getItem(int i) {
        return channelList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        // A new row is inflated on each call; attachToRoot is false because the ListView adds the
        // returned row itself.
        View v = LayoutInflater.from(context).inflate(R.layout.channel_list_item, viewGroup, false);
        TextView channelName = v.findViewById(R.id.channelName);
        ImageView channelImage = v.findViewById(R.id.channelImageView);

        // Dots in the name become newlines, so a name "A.B" shows on two lines.
        channelName.setText(channelList.get(i).getName().replace(".","\n"));

        Log.d(getClass().getName(), channelList.get(i).getName() + ", " + channelList.get(i).getImageUrl());
        picasso.load(channelList.get(i).getImageUrl()).into(channelImage);
        // The row's tag carries the channel name.
        v.setTag(channelList.get(i).getName());

        return v;
    }

}
