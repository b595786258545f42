package com.pelrivo.automotiveutils.interfaces;

import com.pelrivo.automotiveutils.models.ChannelModel;
import com.pelrivo.automotiveutils.models.Metadata;

import java.util.List;

/**
 * Results of FetchChannelsTask and FetchSongInfoTask, delivered on the main thread.
 */
public interface FetchResultsListener {

    /** The root channel list was fetched. */
    void onChannelsFetched(List<ChannelModel> channelList);

    /** The root channel list could not be fetched. */
    void onChannelsFetchError();

    /** The children of parentId were fetched (and cached on the parent's subChannels). */
    void onSubChannelsFetched(String parentId, List<ChannelModel> channelList);

    /** Song info for the playing channel was read from ICY metadata or the song-info URL. */
    void onStreamMetadataFetched(Metadata streamMetadata);
}
