package com.pelrivo.automotiveutils.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.pelrivo.automotiveutils.interfaces.FetchResultsListener;
import com.pelrivo.automotiveutils.interfaces.KonsoleAutoInterface;
import com.pelrivo.automotiveutils.models.ChannelModel;
import com.pelrivo.automotiveutils.service.KonsoleAutoService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Fetches the root channels (KonsoleAutoInterface.getChannels) or the children of a browsable
 * parent (getSubChannels) off the main thread, then tells the service and sends the items to the
 * detached browser result. Fetched children are cached on the parent's subChannels.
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
            List<ChannelModel> tmpChannels = new ArrayList<>();
            for (ChannelModel tmpChannel : channelList) {
                if (tmpChannel != null) {
                    tmpChannels.add(tmpChannel);
                }
            }
            if (parentChannel == null) {
                tmpListener.onChannelsFetched(tmpChannels);
            } else {
                parentChannel.subChannels = tmpChannels;
                tmpListener.onSubChannelsFetched(parentChannel.channelId, tmpChannels);
            }
            for (ChannelModel tmpChannel : tmpChannels) {
                int tmpFlags = tmpChannel.isBrowsable ? MediaBrowserCompat.MediaItem.FLAG_BROWSABLE : MediaBrowserCompat.MediaItem.FLAG_PLAYABLE;
                tmpItems.add(new MediaBrowserCompat.MediaItem(buildDescription(tmpChannel), tmpFlags));
            }
        }
        result.sendResult(tmpItems);
    }

    /**
     * The same description KonsoleAutoService builds for the items it answers from the cache
     * (its builder is private): id, title, subtitle, icon (http cover or no cover through the
     * interface, any other cover as a drawable name) and content-style hints for browsable items.
     */
    private MediaDescriptionCompat buildDescription(ChannelModel channel) {
        MediaDescriptionCompat.Builder tmpBuilder = new MediaDescriptionCompat.Builder();
        tmpBuilder.setMediaId(channel.channelId);
        if (StringUtils.isNotEmpty(channel.name)) {
            tmpBuilder.setTitle(channel.name);
        }
        if (StringUtils.isNotEmpty(channel.shortDesc)) {
            tmpBuilder.setSubtitle(channel.shortDesc);
        }
        boolean tmpHasCover = StringUtils.isNotEmpty(channel.coverUrl);
        if (tmpHasCover && !channel.coverUrl.startsWith("http")) {
            Context tmpAppContext = service.getApplicationContext();
            if (tmpAppContext != null && tmpAppContext.getResources() != null) {
                Resources tmpResources = tmpAppContext.getResources();
                int tmpResId = tmpResources.getIdentifier(channel.coverUrl, "drawable", tmpAppContext.getPackageName());
                if (tmpResId != 0) {
                    tmpBuilder.setIconBitmap(BitmapFactory.decodeResource(tmpResources, tmpResId));
                }
            }
        } else {
            Uri tmpIconUri = konsoleInterface.getIconUriForChannel(service, channel);
            if (tmpIconUri.equals(Uri.EMPTY)) {
                tmpBuilder.setIconBitmap(konsoleInterface.getBitmapForChannel(service, channel));
            } else {
                tmpBuilder.setIconUri(tmpIconUri);
            }
        }
        if (channel.isBrowsable) {
            Bundle tmpExtras = new Bundle();
            if (channel.subChannelsContentStyle == KonsoleAutoService.CONTENT_STYLE_DEFAULT) {
                tmpExtras.putInt(KonsoleAutoService.CONTENT_STYLE_BROWSABLE_HINT, KonsoleAutoService.CONTENT_STYLE_LIST);
                tmpExtras.putInt(KonsoleAutoService.CONTENT_STYLE_PLAYABLE_HINT, KonsoleAutoService.CONTENT_STYLE_GRID);
            } else {
                tmpExtras.putInt(KonsoleAutoService.CONTENT_STYLE_BROWSABLE_HINT, channel.subChannelsContentStyle);
                tmpExtras.putInt(KonsoleAutoService.CONTENT_STYLE_PLAYABLE_HINT, channel.subChannelsContentStyle);
            }
            tmpBuilder.setExtras(tmpExtras);
        }
        return tmpBuilder.build();
    }
}
