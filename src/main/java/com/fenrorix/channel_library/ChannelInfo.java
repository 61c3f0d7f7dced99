/*
 * Holds one channel's id, display name, image URL, channel page URL and search query; DataManager
 * fills an empty instance field by field through the setters while parsing channels.xml.
 */
package com.fenrorix.channel_library;

public class ChannelInfo {

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    private String id;
    private String name;

    public void setName(String name) {
        this.name = name;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setChannelUrl(String channelUrl) {
        this.channelUrl = channelUrl;
    }

    private String imageUrl;
    private String channelUrl;
    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * Wraps the stored query in double quotes, so a stored abc comes back as "abc" with the quote
     * marks, the form DataManager joins into its combined search query.
     */
    public String getQuery() {
        return "\"" + this.query + "\"";
    }

    private String query;

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getChannelUrl() {
        return channelUrl;
    }

    public ChannelInfo() {

    }

    /**
     * Unlike setName, this constructor replaces each dot in the name with the platform line
     * separator, so "A.B" is stored on two lines.
     */
    public ChannelInfo(String id, String channelName, String imageUrl, String channelUrl, String query) {
        this.id = id;
        this.name = channelName.replace(".",System.getProperty("line.separator"));
        this.imageUrl = imageUrl;
        this.channelUrl = channelUrl;
        this.query = query;
    }
}
