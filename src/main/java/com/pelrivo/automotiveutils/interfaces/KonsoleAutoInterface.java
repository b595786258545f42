package com.pelrivo.automotiveutils.interfaces;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelrivo.automotiveutils.models.ChannelModel;

import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;

/**
 * Implemented by the application (KonsoleAutoService casts its application context to it): it
 * supplies the channel tree, the artwork and the song-info source of the car media service.
 * The channel methods are called on a background thread.
 */
public interface KonsoleAutoInterface {

    /**
     * Root channel list. With a URL from getUrlForStreamChannels it is fetched over HTTP and read
     * by getChannelsFromResponse when needCustomSerializationForChannels(), else as a JSON list of
     * ChannelModel; without a URL it is getStreamChannels.
     *
     * @return the root channels, or null if the fetch or the parsing failed
     */
    default List<ChannelModel> getChannels(Context context) {
        String tmpUrl = getUrlForStreamChannels(context);
        if (StringUtils.isEmpty(tmpUrl)) {
            return getStreamChannels(context);
        }
        try {
            Request.Builder tmpRequestBuilder = new Request.Builder().url(tmpUrl);
            String tmpUserAgent = customUserAgent();
            if (StringUtils.isNotEmpty(tmpUserAgent)) {
                tmpRequestBuilder.header("User-Agent", tmpUserAgent);
            }
            try (Response tmpResponse = new OkHttpClient().newCall(tmpRequestBuilder.build()).execute()) {
                ResponseBody tmpBody = tmpResponse.body();
                if (!tmpResponse.isSuccessful() || tmpBody == null) {
                    return null;
                }
                String tmpJson = tmpBody.string();
                if (needCustomSerializationForChannels()) {
                    return getChannelsFromResponse(tmpJson);
                }
                return new Gson().fromJson(tmpJson, new TypeToken<List<ChannelModel>>() {
                }.getType());
            }
        } catch (Exception e) {
            // IOException, an invalid URL or unreadable JSON
            e.printStackTrace();
            return null;
        }
    }

    /** @return URL of the root channel list as JSON, or null to use getStreamChannels */
    String getUrlForStreamChannels(Context context);

    /** @return the root channels when there is no URL for them */
    List<ChannelModel> getStreamChannels(Context context);

    /** @return true to read the fetched root list with getChannelsFromResponse instead of Gson */
    boolean needCustomSerializationForChannels();

    /** @return the root channels read from the response of getUrlForStreamChannels */
    List<ChannelModel> getChannelsFromResponse(String response);

    /**
     * @return the children of a browsable channel (fetched when the car browses it), or null if
     * it has none
     */
    List<ChannelModel> getSubChannels(Context context, ChannelModel parentChannel);

    /**
     * @return the artwork URI of the channel, never null: Uri.EMPTY asks for
     * getBitmapForChannel instead
     */
    Uri getIconUriForChannel(Context context, ChannelModel channelModel);

    /** @return the artwork bitmap of the channel, or null for none */
    Bitmap getBitmapForChannel(Context context, ChannelModel channelModel);

    /**
     * @param parameters "channelKey": the playing channel's channelKey
     * @return URL of the playing channel's song info as JSON, or null if it has none
     */
    String getSongInfoURLWithQueryParams(Context context, Map<String, String> parameters);

    /** Key of the title in the song-info JSON. */
    default String getMetadataTitleKey() {
        return "title";
    }

    /** Key of the artist in the song-info JSON. */
    default String getMetadataArtistKey() {
        return "artist";
    }

    /** Key of the cover URL in the song-info JSON. */
    default String getMetadataCoverKey() {
        return "cover";
    }

    /**
     * @return true to read song-info responses with customMetadata instead of as JSON
     */
    default boolean interceptStreamMetadataResponse() {
        return false;
    }

    /**
     * Reads a song-info response when interceptStreamMetadataResponse() is true.
     *
     * @param tag the response body
     * @return the values by the metadata key names (title, artist and cover keys), or null if
     * there are none
     */
    default Map<String, String> customMetadata(String tag, ChannelModel channelModel) {
        return null;
    }

    /** @return the User-Agent for stream and channel requests, or null for the default */
    default String customUserAgent() {
        return null;
    }

    /**
     * @return the remembered position in ms to resume the channel at (used when the service
     * config remembers state)
     */
    default long getPositionOfEpisode(ChannelModel channelModel) {
        return 0L;
    }

    /**
     * Playback state of a non-live channel to remember ("position", "duration", "channelComplete",
     * "channel"); called when the service config remembers state.
     */
    default void setPositionPlaybackState(Bundle params) {
    }

    /** @return the app's version code */
    int getVersionCode();

    /** @return the app's version name */
    String getVersionName();
}
