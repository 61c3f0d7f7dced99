/*
 * Holds one video's listing data as plain strings and derives its thumbnail and embed addresses
 * from the id when constructed. Nothing changes after construction, since the class has getters
 * only.
 */
package com.fenrorix.channel_library;

public class YoutubeVideo{
    private String id;
    private String title;
    private String channel_name;
    private String channel_id;
    /**
     * View count, duration and date are kept exactly as passed in and are never parsed, so any
     * formatting comes from the caller.
     */
    private String view_count;
    private String duration;
    private String date;
    private String image;
    private String url;
    private String canonical_channel_id;

    /**
     * Leaves out image and url, because both are built from id, which is already shown.
     */
    @Override
    public String toString() {
        return "YoutubeVideo{" +
                "id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", channel_name='" + channel_name + '\'' +
                ", channel_id='" + channel_id + '\'' +
                ", canonical_channel_id='" + canonical_channel_id + '\'' +
                ", view_count='" + view_count + '\'' +
                ", duration='" + duration + '\'' +
                ", date='" + date + '\'' +
                '}';
    }

    /**
     * canonical_channel_id comes last here, unlike the field order, so callers must pass arguments
     * in this order. image and url are not parameters.
     */
    public YoutubeVideo(String id, String title, String channel_name, String channel_id, String view_count, String duration, String date, String canonical_channel_id){
        this.id = id;
        this.title = title;
        this.channel_name = channel_name;
        this.channel_id = channel_id;
        this.view_count = view_count;
        this.duration = duration;
        this.date = date;
        this.image = "https://i.ytimg.com/vi/"+ id+ "/hqdefault.jpg";
        // The id is repeated as the playlist value so that loop=1 can replay this one video in the
        // embedded player.
        this.url = "https://www.youtube.com/embed/" + id +"?version=3&loop=1&rel=0&autoplay=0&showinfo=1&enablejsapi=1&controls=1&playlist="+id;
        this.canonical_channel_id = canonical_channel_id;
    }
    public String getId() {
        return id;
    }
    public String getTitle() {
        return title;
    }
    public String getChannel_name() {
        return channel_name;
    }
    public String getChannel_id() {
        return channel_id;
    }

    public String getCanonical_channel_id() {
        return canonical_channel_id;
    }

    public String getView_count() {
        return view_count;
    }
    public String getDuration() {
        return duration;
    }
    public String getDate() {
        return date;
    }
    public String getImage() {
        return image;
    }
    public String getUrl() {
        return url;
    }
}
