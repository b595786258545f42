package de.pelrivo.chromecast.model;

import androidx.annotation.NonNull;

public class KonsoleCastMedia {

    /**
     * Stream type codes; the Builder starts at STREAM_TYPE_UNKNOWN, and setStreamType stores any
     * int without checking it against these.
     */
    public static final int STREAM_TYPE_NONE = 0;
    public static final int STREAM_TYPE_BUFFERED = 1;
    public static final int STREAM_TYPE_LIVE = 2;
    public static final int STREAM_TYPE_UNKNOWN = -1;

    private String contentUrl;
    private String title;
    private String subTitle;
    private String coverUrl;
    private int streamType;
    private long startPos;

    private String contentType;

    public String getContentType() {
        return contentType;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public long getStartPos() {
        return startPos;
    }

    public int getStreamType() {
        return streamType;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Private, so the only way to create an instance is Builder.build().
     */
    private KonsoleCastMedia(String contentUrl, String title, String subTitle, String coverUrl, int streamType, long startPos, String contentType) {
        this.contentUrl = contentUrl;
        this.title = title;
        this.subTitle = subTitle;
        this.coverUrl = coverUrl;
        this.streamType = streamType;
        this.startPos = startPos;
        this.contentType = contentType;
    }


    public static class Builder{

        /**
         * Final and set only in the constructor, so every built item has a non-blank content URL.
         */
        private final String contentUrl;
        private String title = "";
        private String subTitle = "";
        private String coverUrl;
        private String contentType = "audio/*";
        private int streamType = STREAM_TYPE_UNKNOWN;
        private long startPos = -1;

        /**
         * Rejects both null and blank input: a URL of only spaces trims to length 0 and throws
         * before anything is stored.
         */
        public Builder(@NonNull String contentUrl) throws IllegalArgumentException{
            if(contentUrl == null || contentUrl.trim().length() <= 0) {
                throw new IllegalArgumentException("Content URL cannot be null");
            }
            this.contentUrl = contentUrl;
        }

        /**
         * Each call creates a new instance from the current values, so one Builder can be changed
         * and built again without affecting earlier results.
         */
        public KonsoleCastMedia build() {
            return new KonsoleCastMedia(contentUrl, title, subTitle, coverUrl, streamType, startPos, contentType);
        }

        public Builder setContentType(ContentType type) {
            switch (type) {
                case Audio:
                    this.contentType = "audio/*";
                    break;

                case Video:
                    this.contentType = "video/*";
                    break;
            }
            return this;
        }

        public Builder setCoverUrl(String coverUrl) {
            this.coverUrl = coverUrl;
            return this;
        }

        public Builder setStartPos(long startPos) {
            this.startPos = startPos;
            return this;
        }

        public Builder setStreamType(int streamType) {
            this.streamType = streamType;
            return this;
        }

        public Builder setSubTitle(String subTitle) {
            this.subTitle = subTitle;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public enum ContentType{
            Audio,
            Video
        }
    }
}
