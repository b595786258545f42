package com.pelrivo.automotiveutils.utils;

import android.os.AsyncTask;
import android.support.v4.media.MediaBrowserCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.pelrivo.automotiveutils.interfaces.FetchResultsListener;
import com.pelrivo.automotiveutils.interfaces.KonsoleAutoInterface;
import com.pelrivo.automotiveutils.models.ChannelModel;
import com.pelrivo.automotiveutils.service.KonsoleAutoService;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the root channels (KonsoleAutoInterface.getChannels) or the children of a browsable
 * parent (getSubChannels) off the main thread, then tells the service and sends the items to the
 * detached browser result as the service's buildMediaItems builds them. Fetched children are
 * cached on the parent's subChannels.
 */
public class FetchChannelsTask extends AsyncTask<String, Void, List<ChannelModel>> {

    private final KonsoleAutoService service;
    private final KonsoleAutoInterface konsoleInterface;
    private final MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result;
    private final ChannelModel parentChannel;

    /** Fetches the root channels. */
    public FetchChannelsTask(
            KonsoleAutoService service,
            KonsoleAutoInterface konsoleInterface,
            MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result
    ) {
        this(service, konsoleInterface, result, null);
    }

    /** Fetches the children of parentChannel, or the root channels when it is null. */
    public FetchChannelsTask(
            KonsoleAutoService service,
            KonsoleAutoInterface konsoleInterface,
            MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result,
            ChannelModel parentChannel
    ) {
        this.service = service;
        this.konsoleInterface = konsoleInterface;
        this.result = result;
        this.parentChannel = parentChannel;
    }

    @Override
    protected List<ChannelModel> doInBackground(String... params) {
        try {
            if (parentChannel == null) {
                return konsoleInterface.getChannels(service);
            }
            return konsoleInterface.getSubChannels(service, parentChannel);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A failed root fetch is reported as onChannelsFetchError. A failed sub-channel fetch leaves
     * the listener and the cache untouched, so the parent is fetched again on the next browse.
     * Either way the browser gets an empty list.
     */
    @Override
    protected void onPostExecute(List<ChannelModel> channelList) {
        FetchResultsListener tmpListener = service;
        List<MediaBrowserCompat.MediaItem> tmpItems = new ArrayList<>();
        if (channelList == null) {
            if (parentChannel == null) {
                tmpListener.onChannelsFetchError();
            }
        } else {
            if (parentChannel == null) {
                tmpListener.onChannelsFetched(channelList);
            } else {
                parentChannel.subChannels = channelList;
                tmpListener.onSubChannelsFetched(parentChannel.channelId, channelList);
            }
            tmpItems.addAll(service.buildMediaItems(service, konsoleInterface, channelList));
        }
        result.sendResult(tmpItems);
    }
}
