package com.pelrivo.automotiveutils.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One entry of the channel tree: a browsable folder (isBrowsable, its children in subChannels)
 * or a playable stream. Plain public fields, so Gson can read a list of them from JSON.
 */
public class ChannelModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Kind of playback; only LIVE is treated specially (no remembered position). */
    public enum StreamType {
        LIVE,
        PODCAST
    }

    /** Media id of the item; the key of the service's channel map. */
    public String channelId;
    /** Key handed to analytics and, as "channelKey", to the song-info URL. */
    public String channelKey;
    public String name;
    public String shortDesc;
    /** http(s) URL, drawable name, or an id the app resolves itself. */
    public String coverUrl;
    public String streamUrl;
    public boolean isBrowsable;
    /** true when the stream delivers its song info as ICY metadata, so no polling is needed. */
    public boolean fetchIcyMetadata;
    /** Free use by the app, e.g. to route getSubChannels. */
    public Object tag;
    public StreamType streamType;
    /** Content style hint for the children of a browsable entry (KonsoleAutoService.CONTENT_STYLE_*). */
    public int subChannelsContentStyle;
    /** Handed to the PlayerAnalyticsListener with every event. */
    public HashMap<String, String> trackingData;
    /** Children of a browsable entry; null or empty means they are fetched on browsing. */
    public List<ChannelModel> subChannels;

    public ChannelModel() {
    }

    /**
     * Copies every field. The sub-channel list is a new list holding the same children, and
     * trackingData a new map.
     */
    public ChannelModel(ChannelModel channelModel) {
        this.channelId = channelModel.channelId;
        this.channelKey = channelModel.channelKey;
        this.name = channelModel.name;
        this.shortDesc = channelModel.shortDesc;
        this.coverUrl = channelModel.coverUrl;
        this.streamUrl = channelModel.streamUrl;
        this.isBrowsable = channelModel.isBrowsable;
        this.fetchIcyMetadata = channelModel.fetchIcyMetadata;
        this.tag = channelModel.tag;
        this.streamType = channelModel.streamType;
        this.subChannelsContentStyle = channelModel.subChannelsContentStyle;
        this.trackingData = channelModel.trackingData != null ? new HashMap<>(channelModel.trackingData) : null;
        this.subChannels = channelModel.subChannels != null ? new ArrayList<>(channelModel.subChannels) : null;
    }

    @Override
    public String toString() {
        return "ChannelModel{channelId='" + channelId + "', name='" + name + "', isBrowsable=" + isBrowsable
                + ", streamType=" + streamType + "}";
    }
}
