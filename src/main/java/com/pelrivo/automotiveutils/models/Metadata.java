package com.pelrivo.automotiveutils.models;

import org.apache.commons.lang3.StringUtils;

/**
 * What the media session shows for the playing channel: title, artist and cover (http URL or
 * drawable name; empty leaves the artwork to the app's KonsoleAutoInterface).
 */
public class Metadata {

    public final String title;
    public final String artist;
    public final String cover;
    public final ChannelModel channel;

    private Metadata(Builder builder) {
        this.title = builder.title;
        this.artist = builder.artist;
        this.cover = builder.cover;
        this.channel = builder.channel;
    }

    /**
     * @return true if other shows the same title, artist and cover for the same channel id
     */
    public boolean isSame(Metadata other) {
        if (other == null) {
            return false;
        }
        String tmpChannelId = channel != null ? channel.channelId : null;
        String tmpOtherChannelId = other.channel != null ? other.channel.channelId : null;
        return StringUtils.equals(title, other.title)
                && StringUtils.equals(artist, other.artist)
                && StringUtils.equals(cover, other.cover)
                && StringUtils.equals(tmpChannelId, tmpOtherChannelId);
    }

    @Override
    public String toString() {
        return "Metadata{title='" + title + "', artist='" + artist + "', cover='" + cover + "'}";
    }

    public static class Builder {
        private String title;
        private String artist;
        private String cover;
        private ChannelModel channel;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setArtist(String artist) {
            this.artist = artist;
            return this;
        }

        public Builder setCover(String cover) {
            this.cover = cover;
            return this;
        }

        public Builder setChannel(ChannelModel channel) {
            this.channel = channel;
            return this;
        }

        public Metadata build() {
            return new Metadata(this);
        }
    }
}
