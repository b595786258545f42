package de.pelrivo.webapp.library.utils;

import java.io.Serializable;

/**
 * One item of a video playlist, as the "playlist" extra of the fullscreen video player holds it.
 */
public class PlaylistMediaItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String url;
    private final String title;
    private final String subtitleUrl;

    /**
     * @param subtitleUrl URL of a subtitle file (WebVTT, SubRip or TTML), or null
     */
    public PlaylistMediaItem(String url, String title, String subtitleUrl) {
        this.url = url;
        this.title = title;
        this.subtitleUrl = subtitleUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitleUrl() {
        return subtitleUrl;
    }
}
