/*
 * Turns song info for one channel into a Metadata for the media session. doInBackground runs on a
 * worker thread and takes one of two paths: it uses the ICY pair as given, or it fetches the
 * song-info URL through fetchSongInfo and readString. onPostExecute runs on the main thread and
 * hands a non-null result to the service. One task covers one channel and one ICY pair, both fixed
 * at construction.
 */
package com.pelrivo.automotiveutils.utils;

import android.os.AsyncTask;
import android.util.Pair;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelrivo.automotiveutils.interfaces.KonsoleAutoInterface;
import com.pelrivo.automotiveutils.models.ChannelModel;
import com.pelrivo.automotiveutils.models.Metadata;
import com.pelrivo.automotiveutils.service.KonsoleAutoService;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;

/**
 * Song info of the playing channel for the session metadata. An ICY pair (song, artist) is used
 * as it is; without one (a poll passes (null, null)) the JSON at the channel's song-info URL is
 * read with the interface's metadata key names. The result goes to onStreamMetadataFetched;
 * nothing is sent when there is no channel, no song info or the request fails.
 */
public class FetchSongInfoTask extends AsyncTask<String, Void, Metadata> {

    /**
     * Shared by every task. The 5 s connect and read timeouts make a stalled poll fail with an
     * exception, which doInBackground turns into null.
     */
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient.Builder()
            .connectTimeout(5000, TimeUnit.MILLISECONDS)
            .readTimeout(5000, TimeUnit.MILLISECONDS)
            .build();

    private final KonsoleAutoService service;
    private final KonsoleAutoInterface konsoleInterface;
    private final Pair<String, String> songAndArtist;
    private final ChannelModel channel;

    /**
     * @param songAndArtist the ICY title split into (song, artist), or (null, null) to read the
     *                      song-info URL
     */
    public FetchSongInfoTask(
            KonsoleAutoService service,
            KonsoleAutoInterface konsoleInterface,
            Pair<String, String> songAndArtist,
            ChannelModel channel
    ) {
        this.service = service;
        this.konsoleInterface = konsoleInterface;
        this.songAndArtist = songAndArtist;
        this.channel = channel;
    }

    @Override
    protected Metadata doInBackground(String... params) {
        // Without a channel there is no key and no fallback values, so onPostExecute sends
        // nothing.
        if (channel == null) {
            return null;
        }
        String tmpSong = songAndArtist != null ? songAndArtist.first : null;
        String tmpArtist = songAndArtist != null ? songAndArtist.second : null;
        // Any non-null part selects the ICY path, and only a null pair or (null, null) reaches the
        // URL. For example, ("", null) returns null without fetching. ("Song", null) gives title
        // "Song", a null artist and the channel's coverUrl.
        if (tmpSong != null || tmpArtist != null) {
            if (StringUtils.isEmpty(tmpSong) && StringUtils.isEmpty(tmpArtist)) {
                return null;
            }
            return new Metadata.Builder()
                    .setTitle(tmpSong)
                    .setArtist(tmpArtist)
                    .setCover(channel.coverUrl)
                    .setChannel(channel)
                    .build();
        }
        // IOExceptions, an invalid URL, malformed JSON and runtime exceptions from the interface
        // all end here as null, so no metadata is sent for this poll.
        try {
            return fetchSongInfo();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Values missing from the response fall back to the channel's name, shortDesc and coverUrl.
     */
    private Metadata fetchSongInfo() throws Exception {
        // The map only ever holds "channelKey", and its value is null when the channel has none.
        Map<String, String> tmpParams = new HashMap<>();
        tmpParams.put("channelKey", channel.channelKey);
        String tmpUrl = konsoleInterface.getSongInfoURLWithQueryParams(service, tmpParams);
        if (StringUtils.isEmpty(tmpUrl)) {
            return null;
        }
        Request.Builder tmpRequestBuilder = new Request.Builder().url(tmpUrl);
        String tmpUserAgent = konsoleInterface.customUserAgent();
        if (StringUtils.isNotEmpty(tmpUserAgent)) {
            tmpRequestBuilder.header("User-Agent", tmpUserAgent);
        }
        String tmpResponse;
        // The body is read inside the try-with-resources block, before the response is closed.
        try (Response tmpHttpResponse = HTTP_CLIENT.newCall(tmpRequestBuilder.build()).execute()) {
            ResponseBody tmpBody = tmpHttpResponse.body();
            if (!tmpHttpResponse.isSuccessful() || tmpBody == null) {
                return null;
            }
            tmpResponse = tmpBody.string();
        }
        if (StringUtils.isEmpty(tmpResponse)) {
            return null;
        }
        String tmpTitleKey = konsoleInterface.getMetadataTitleKey();
        String tmpArtistKey = konsoleInterface.getMetadataArtistKey();
        String tmpCoverKey = konsoleInterface.getMetadataCoverKey();
        String tmpTitle;
        String tmpArtist;
        String tmpCover;
        // customMetadata's map is read with the same key names as the JSON. A key it leaves out
        // gives null, which falls back to the channel's values below.
        if (konsoleInterface.interceptStreamMetadataResponse()) {
            Map<String, String> tmpValues = konsoleInterface.customMetadata(tmpResponse, channel);
            if (tmpValues == null) {
                return null;
            }
            tmpTitle = tmpValues.get(tmpTitleKey);
            tmpArtist = tmpValues.get(tmpArtistKey);
            tmpCover = tmpValues.get(tmpCoverKey);
        } else {
            // A malformed body makes parseString throw, and the exception is caught in
            // doInBackground. An array or a bare value is not an object, so it gives null.
            JsonElement tmpJson = JsonParser.parseString(tmpResponse);
            if (!tmpJson.isJsonObject()) {
                return null;
            }
            JsonObject tmpObject = tmpJson.getAsJsonObject();
            tmpTitle = readString(tmpObject, tmpTitleKey);
            tmpArtist = readString(tmpObject, tmpArtistKey);
            tmpCover = readString(tmpObject, tmpCoverKey);
        }
        // Example with the default keys and {"title":"Song","artist":"  "}: the artist trims to
        // null, so artist becomes channel.shortDesc and cover becomes channel.coverUrl.
        return new Metadata.Builder()
                .setTitle(StringUtils.isNotEmpty(tmpTitle) ? tmpTitle : channel.name)
                .setArtist(StringUtils.isNotEmpty(tmpArtist) ? tmpArtist : channel.shortDesc)
                .setCover(StringUtils.isNotEmpty(tmpCover) ? tmpCover : channel.coverUrl)
                .setChannel(channel)
                .build();
    }

    /**
     * Returns null for an empty key, a missing key, JSON null, an object or an array. Numbers and
     * booleans come back as their text, and whitespace-only text becomes null.
     */
    private static String readString(JsonObject object, String key) {
        if (StringUtils.isEmpty(key)) {
            return null;
        }
        JsonElement tmpValue = object.get(key);
        if (tmpValue == null || !tmpValue.isJsonPrimitive()) {
            return null;
        }
        return StringUtils.trimToNull(tmpValue.getAsString());
    }

    @Override
    protected void onPostExecute(Metadata metadata) {
        // A null result means no channel, no song info or a failed request, and the session keeps
        // its current metadata.
        if (metadata != null) {
            service.onStreamMetadataFetched(metadata);
        }
    }
}
