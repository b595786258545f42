/*
 * Configures the app process at start-up and implements two interfaces. For KonsoleAutoInterface
 * it serves a browse tree: getStreamChannels gives two fixed root nodes, and getSubChannels routes
 * on a parent's channelId or tag to a live stream or podcast list read from the local Cloudant
 * sync store, or to podcast episodes fetched with OkHttp. Covers come either from Cloudant
 * attachments or as http URIs. The episode base URL lives in dataPcUrl, which loadBaseConfig fills
 * in onCreate and again on demand. For ATInternetModuleInterface, every call is posted to
 * AnalyticsATInternetManager on the main thread.
 */
package de.pelrivo.kultur;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.cloudant.sync.documentstore.Attachment;
import com.pelrivo.automotiveutils.interfaces.KonsoleAutoInterface;
import com.pelrivo.automotiveutils.models.ChannelModel;
import com.pelrivo.automotiveutils.service.KonsoleAutoService;
import com.pelrivo.breakingpush.BreakingPush;

import de.pelrivo.analytics_atinternet.AnalyticsATInternetManager;
import de.pelrivo.chromecast.KonsoleCast;
import de.pelrivo.kultur.utils.OrientationHelper;
import de.pelrivo.kultur.utils.RBBKulturAppConfig;
import de.pelrivo.kultur.utils.ResourceHelper;
import de.pelrivo.webapp.library.datasources.LocalDocumentStore;
import de.pelrivo.webapp.library.datasources.SyncDocumentStore;
import de.pelrivo.webapp.library.interfaces.tracking.ATInternetModuleInterface;
import de.pelrivo.webapp.library.utils.AnalyticsHelper;
import de.pelrivo.webapp.library.utils.Constants;
import de.pelrivo.webapp.library.utils.NetworkConnectionHelper;
import de.pelrivo.webapp.library.utils.SettingsHelper;
import de.pelrivo.webapp.library.utils.UIHelper;
import de.pelrivo.webapp.library.utils.Utils;
import de.pelrivo.webapp.library.web.webbridge.commands.SubCommandInterface;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.gotev.uploadservice.UploadServiceConfig;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;

public class Application extends de.pelrivo.webapp.library.Application implements ATInternetModuleInterface, KonsoleAutoInterface {

    private String className = getClass().getName();

    /**
     * Used only for the episode request in loadPodcastEpisodes. Connect, read and write each time
     * out after 3000 ms, so a stalled server ends the call with an exception, and that method
     * treats the exception as no episodes.
     */
    private final OkHttpClient httpClient;
    /**
     * Base URL that podcast IDs are appended to. Empty means unknown; loadPodcastEpisodes then
     * tries loadBaseConfig once more before giving up.
     */
    private String dataPcUrl = "";

    public Application() {
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(3000, TimeUnit.MILLISECONDS)
                .readTimeout(3000, TimeUnit.MILLISECONDS)
                .writeTimeout(3000, TimeUnit.MILLISECONDS)
                .build();
    }

    @Override
    public Map customMetadata(String tag, ChannelModel channelModel) {
        return KonsoleAutoInterface.super.customMetadata(tag, channelModel);
    }

    @Override
    public String customUserAgent() {
        return KonsoleAutoInterface.super.customUserAgent();
    }

    /**
     * The body runs only while pref_key_first_start is absent. The flag is stored after the
     * default push subscription, so later starts skip both the subscription and the do-not-track
     * reset.
     */
    @Override
    protected void firstAppStartSettings() {
        // Set default values on the first start

        if(!SettingsHelper.contains(getApplicationContext(), "pref_key_first_start")) {

            // Subscribe default cat channel for first application start
            BreakingPush.getInstance().subscribe("DEF");

            SettingsHelper.set(getApplicationContext(), "pref_key_first_start", true);

            // Passing false turns do-not-track off, so tracking starts enabled after a first
            // start.
            AnalyticsHelper.setDoNotTrack(false, this, getApplicationContext());

        }
    }

    @Override
    public String getApplicationID() {
        return "de.pelrivo.kultur";
    }

    /**
     * Chooses the bitmap by coverUrl. A non-empty value not starting with "http" is taken as a
     * document ID in the Cloudant images store, and its attachment is decoded. Otherwise a
     * non-browsable channel gets the bundled logo. Every other case returns null, including a
     * missing attachment or an IOException, so an attachment-backed channel never falls back to
     * the logo. Example: an episode with an http cover and isBrowsable false gets the logo here,
     * while getIconUriForChannel returns its URL.
     */
    @Override
    public Bitmap getBitmapForChannel(Context context, ChannelModel channelModel) {
        // Shares the instance lock with getStreamChannels and getSubChannels, so a bitmap load
        // never overlaps a browse-tree load.
        synchronized (this){
            if(StringUtils.isNotEmpty(channelModel.coverUrl) && !channelModel.coverUrl.startsWith("http")) {
                /*

                 * Load image from cloudant attachments

                */

                File dbLocation = Utils.getCloudantStoreFile(context);
                SyncDocumentStore dataFilesStore = new SyncDocumentStore(Constants.IMAGES_STORE_NAME, dbLocation);

                Attachment tmpAttachment = dataFilesStore.getAttachmentFromDoc(channelModel.coverUrl);

                if (tmpAttachment != null) {
                    // try-with-resources closes the attachment stream whether decoding returns or
                    // throws.
                    try (InputStream tmpStream = tmpAttachment.getInputStream()) {
                        return BitmapFactory.decodeStream(tmpStream);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }else if(!channelModel.isBrowsable){

                return BitmapFactory.decodeResource(context.getResources(), R.drawable.digower_logo);

            }

            return null;
        }
    }

    @Override
    public List getChannels(Context c) {
        return KonsoleAutoInterface.super.getChannels(c);
    }

    /**
     * Turns each entry of the "data" list from the "podcast" query into a browsable podcast node.
     * An absent or empty list gives an empty list, never null. Each node carries the tag
     * "podcasts_chn" and its entry's id as channelId, and that pairing is how getSubChannels later
     * routes the node to loadPodcastEpisodes.
     */
    private List loadPodcastChannels(Context context) {
        List<ChannelModel> tmpPodcastChannels = new ArrayList<>();

        /*
         * To load channels from cloudant
         */

        File dbLocation = Utils.getCloudantStoreFile(context);
        SyncDocumentStore dataFilesStore = new SyncDocumentStore(Constants.DATA_FILES_STORE_NAME, dbLocation);

        Map<String, Object> tmpMap = dataFilesStore.getData("podcast", 0, 0, null);

        if (tmpMap != null && tmpMap.containsKey("data")) {
            List<Map<String, Object>> tmpPodcasts = (List<Map<String, Object>>) tmpMap.get("data");

            if (tmpPodcasts != null && tmpPodcasts.size() > 0) {

                Iterator<Map<String, Object>> iterator = tmpPodcasts.iterator();

                while (iterator.hasNext()) {
                    Map<String, Object> tmpPodcastEntry = iterator.next();

                    ChannelModel tmpModel = new ChannelModel();

                    // The id serves as both channelId and channelKey; channelId is the value later
                    // appended to dataPcUrl to fetch episodes.
                    tmpModel.channelId = (String) tmpPodcastEntry.get("id");
                    tmpModel.channelKey = (String) tmpPodcastEntry.get("id");
                    tmpModel.name = SubCommandInterface.convertToString(tmpPodcastEntry.get("title"));
                    tmpModel.isBrowsable = true;
                    tmpModel.fetchIcyMetadata = false;
                    tmpModel.tag = "podcasts_chn";
                    tmpModel.streamType = ChannelModel.StreamType.PODCAST;
                    tmpModel.shortDesc = SubCommandInterface.convertToString(tmpPodcastEntry.get("description"));
                    tmpModel.coverUrl = SubCommandInterface.convertToString(tmpPodcastEntry.get("imgSq"));
                    // Stays empty; a podcast's episodes are returned by getSubChannels instead of
                    // being stored here.
                    tmpModel.subChannels = new ArrayList<>();

                    tmpPodcastChannels.add(tmpModel);
                }
            }
        }

        return tmpPodcastChannels;
    }

    /**
     * Fetches up to 30 episodes of one podcast from dataPcUrl plus the podcast ID and maps each to
     * a playable, non-browsable node. Every failure returns an empty list: a blank ID, no base URL
     * even after reloading, an unparsable URL, a non-success status, an empty body, or any
     * exception during the call or the JSON parsing. The call blocks in execute(), so it must not
     * run on the main thread.
     */
    private List loadPodcastEpisodes(Context context, String podcastId) {

        List<ChannelModel> tmpPodcastEpisodes = new ArrayList<>();
        if (StringUtils.isEmpty(podcastId)) {
            return tmpPodcastEpisodes;
        }

        /*
         *  Read podcast data url from cloudant
         */
        if (StringUtils.isEmpty(dataPcUrl)) {
            // Retries the base config read, since dataPcUrl may still be empty after onCreate.
            loadBaseConfig(context.getApplicationContext());
        }

        if(StringUtils.isEmpty(dataPcUrl)) {
            return tmpPodcastEpisodes;
        }

        // Plain concatenation, so dataPcUrl must already end with any separator the ID needs; e.g.
        // base "B/" and ID "42" give "B/42".
        String tmpUrl = dataPcUrl + podcastId;

        HttpUrl tmpHttpUrl = HttpUrl.parse(tmpUrl);

        if(tmpHttpUrl == null) {
            return tmpPodcastEpisodes;
        }

        // Adds limit=30 and a sort on ts descending. HttpUrl percent-encodes the JSON value,
        // including its quotes and space.
        HttpUrl tmpQueryUrl = tmpHttpUrl.newBuilder()
                .addQueryParameter("limit", String.valueOf(30))
                .addQueryParameter("sort", "{\"ts\": \"desc\"}").build();

        Request tmpRequest = new Request.Builder().url(tmpQueryUrl.url()).build();

        Map<String, Object> tmpMap = null;

        try {
            Response tmpResponse = httpClient.newCall(tmpRequest).execute();

            // Closed here because the body of a failed response is never read.
            if (!tmpResponse.isSuccessful()) {
                tmpResponse.close();
                return tmpPodcastEpisodes;
            }

            ResponseBody tmpResponseBody = tmpResponse.body();
            String tmpJson = "";

            if (tmpResponseBody != null) {
                // string() reads the whole body and closes it, which also releases the response.
                tmpJson = tmpResponseBody.string();
            }

            if (StringUtils.isEmpty(tmpJson)) {
                return tmpPodcastEpisodes;
            }

            tmpMap = JSONUtils.JSONToMap(tmpJson);

        } catch (Exception e) {
            // Any exception from the call, the body read or the parsing is only logged. tmpMap
            // then stays null, and the check below turns that into an empty result.
            e.printStackTrace();
        }


        if (tmpMap != null && tmpMap.containsKey("data")) {

            List<Map<String, Object>> tmpEpisodes = (List<Map<String, Object>>) tmpMap.get("data");

            if (tmpEpisodes != null && tmpEpisodes.size() > 0) {

                Iterator<Map<String, Object>> iterator = tmpEpisodes.iterator();

                int i = 0;

                while (iterator.hasNext()) {

                    // Client-side cap matching the limit=30 query parameter, so even a longer
                    // "data" list yields at most 30 episodes.
                    if (i >= 30) {
                        // Load only n last podcasts - not more
                        break;
                    }

                    Map<String, Object> tmpEpisodeEntry = iterator.next();

                    ChannelModel tmpModel = new ChannelModel();

                    tmpModel.channelId = (String) tmpEpisodeEntry.get("id");
                    tmpModel.isBrowsable = false;
                    tmpModel.name = SubCommandInterface.convertToString(tmpEpisodeEntry.get("title"));
                    tmpModel.streamUrl = SubCommandInterface.convertToString(tmpEpisodeEntry.get("url"));
                    tmpModel.shortDesc = SubCommandInterface.convertToString(tmpEpisodeEntry.get("description"));
                    // For episodes, channelKey holds the entry's "typ" value; for podcast nodes it
                    // repeats the id.
                    tmpModel.channelKey = SubCommandInterface.convertToString(tmpEpisodeEntry.get("typ"));
                    tmpModel.coverUrl = SubCommandInterface.convertToString(tmpEpisodeEntry.get("img"));
                    tmpModel.streamType = ChannelModel.StreamType.PODCAST;
                    tmpModel.fetchIcyMetadata = false;

                    tmpPodcastEpisodes.add(tmpModel);
                    i++;
                }
            }
        }

        return tmpPodcastEpisodes;
    }

    @Override
    public boolean getDoNotTrack(Context context) {
        return AnalyticsATInternetManager.getInstance().getDoNotTrack(context);
    }

    /**
     * Only cover URLs starting with "http" become URIs. Attachment IDs and missing covers give
     * Uri.EMPTY, which leaves those images to getBitmapForChannel.
     */
    @Override
    public Uri getIconUriForChannel(Context context, ChannelModel channelModel) {

        if(channelModel == null) {
            return Uri.EMPTY;
        }

        if (StringUtils.isNotEmpty(channelModel.coverUrl) && channelModel.coverUrl.startsWith("http")) {
            return Uri.parse(channelModel.coverUrl);
        }

        return Uri.EMPTY;
    }

    @Override
    public String getMetadataArtistKey() {
        return KonsoleAutoInterface.super.getMetadataArtistKey();
    }

    @Override
    public String getMetadataCoverKey() {
       return KonsoleAutoInterface.super.getMetadataCoverKey();
    }

    @Override
    public String getMetadataTitleKey() {
       return KonsoleAutoInterface.super.getMetadataTitleKey();
    }

    @Override
    public long getPositionOfEpisode(ChannelModel channelModel) {
        return KonsoleAutoInterface.super.getPositionOfEpisode(channelModel);
    }

    /**
     * Builds a song-info URL only when channelKey is "livestream" (case-insensitive), the key set
     * in loadLiveStreamChannels; every other channel gets null. The config document is picked by
     * connection type, as in loadLiveStreamChannels, and read from the local store first, then
     * from the sync store. Its metaUrl gets the current millisecond time appended, e.g. metaUrl
     * "M" becomes "M" followed by those digits. If neither store has metaUrl, or any exception
     * occurs, the DEBUG_LIVE_META_URL_LQ string resource is used with the same suffix.
     */
    @Override
    public String getSongInfoURLWithQueryParams(Context context, Map<String, String> parameters) {
        if(StringUtils.equalsIgnoreCase(parameters.get("channelKey"), "livestream")) {

            boolean isConnectedViaWIFI = NetworkConnectionHelper.isConnectedViaWiFi(context);

            String cfgKey = "";

            try {
                if (!isConnectedViaWIFI) {
                    cfgKey = "cfg_liveStreamLQ";
                } else {
                    cfgKey = "cfg_liveStreamHQ";
                }

                File dbLocation = Utils.getCloudantStoreFile(getApplicationContext());
                LocalDocumentStore localDataFilesStore = new LocalDocumentStore(Constants.LOCAL_DATA_STORE_NAME, dbLocation);
                Map tmpDoc = localDataFilesStore.getDoc(cfgKey);

                if (tmpDoc != null && tmpDoc.containsKey("metaUrl")) {
                    String songInfoUrl = tmpDoc.get("metaUrl") + "";
                    songInfoUrl += System.currentTimeMillis();
                    return songInfoUrl;
                } else {
                    SyncDocumentStore dataFilesStore = new SyncDocumentStore(Constants.DATA_FILES_STORE_NAME, dbLocation);
                    tmpDoc = dataFilesStore.getDoc(cfgKey);

                    if (tmpDoc != null && tmpDoc.containsKey("metaUrl")) {
                        String songInfoUrl = tmpDoc.get("metaUrl") + "";
                        songInfoUrl += System.currentTimeMillis();
                        return songInfoUrl;
                    }
                }
            } catch (Exception e) {
                String songInfoUrl = getString(R.string.DEBUG_LIVE_META_URL_LQ);
                songInfoUrl += System.currentTimeMillis();

                return songInfoUrl;
            }

            String songInfoUrl = getString(R.string.DEBUG_LIVE_META_URL_LQ);
            songInfoUrl += System.currentTimeMillis();
            return songInfoUrl;
        }
        return null;
    }

    /**
     * Returns the two fixed root nodes, Streams and Podcasts, built fresh on each call.
     * getSubChannels matches their channelIds to pick the live-stream or podcast loader. Their
     * null covers make getIconUriForChannel return Uri.EMPTY, and because they are browsable,
     * getBitmapForChannel gives them no logo.
     */
    @Override
    public List<ChannelModel> getStreamChannels(Context context) {
        synchronized (this) {
            List<ChannelModel> streamChannels = new ArrayList<>();

            ChannelModel tmpModel = new ChannelModel();
            tmpModel.name = "Streams";
            tmpModel.isBrowsable = true;
            tmpModel.fetchIcyMetadata = false;
            tmpModel.channelId = "streams_chn";
            tmpModel.channelKey = "streams_chn";
            tmpModel.coverUrl = null;
            tmpModel.subChannels = new ArrayList<>();
            streamChannels.add(tmpModel);

            tmpModel = new ChannelModel();
            tmpModel.name = "Podcasts";
            tmpModel.isBrowsable = true;
            tmpModel.fetchIcyMetadata = false;
            tmpModel.channelId = "podcasts_chn";
            tmpModel.channelKey = "podcasts_chn";
            tmpModel.coverUrl = null;
            tmpModel.subChannels = new ArrayList<>();
            streamChannels.add(tmpModel);

            return streamChannels;
        }

    }

    @Override
    public String getUrlForStreamChannels(Context context) {
        return null;
    }

    /**
     * Routes a browse request by its parent. Null gives the root nodes; "streams_chn" gives the
     * live stream; "podcasts_chn" gives the podcast list; and any node tagged "podcasts_chn" (a
     * podcast from loadPodcastChannels) gives its episodes. IDs are compared case-insensitively
     * and checked before the tag, so the Podcasts root is routed by its channelId. Any other
     * parent, such as an episode, gets null rather than an empty list.
     */
    @Override
    public List<ChannelModel> getSubChannels(Context context, ChannelModel parentChannel) {

        if(parentChannel == null) {
            // Handled outside the lock because getStreamChannels takes the same lock itself.
            return getStreamChannels(context);
        }

        synchronized (this) {

            if (StringUtils.equalsIgnoreCase(parentChannel.channelId, "streams_chn")) {

                return loadLiveStreamChannels(context);

            } else if (StringUtils.equalsIgnoreCase(parentChannel.channelId, "podcasts_chn")) {

                return loadPodcastChannels(context);

            } else if (parentChannel.tag != null && StringUtils.equalsIgnoreCase((String) parentChannel.tag, "podcasts_chn")) {

                return loadPodcastEpisodes(context, parentChannel.channelId);
            }
            return null;
        }
    }

    @Override
    public List<ChannelModel> getChannelsFromResponse(String response) {
        return null;
    }

    /**
     * Both version values come from the generated BuildConfig, so they follow the build's
     * settings.
     */
    @Override
    public int getVersionCode() {
        return BuildConfig.VERSION_CODE;
    }

    @Override
    public boolean needCustomSerializationForChannels() {
        return false;
    }

    @Override
    public String getVersionName() {
        return BuildConfig.VERSION_NAME;
    }

    /**
     * Builds at most one live-stream channel, from the cfg_liveStreamLQ document off Wi-Fi or the
     * cfg_liveStreamHQ document on Wi-Fi. The "v" value becomes the stream URL and "k" the
     * channelId. Without the document or its "v" key, the list is empty. The channelKey
     * "livestream" is what getSongInfoURLWithQueryParams checks before it supplies metadata URLs.
     */
    private List loadLiveStreamChannels(Context context) {
        List<ChannelModel> tmpChannels = new ArrayList<>();

        boolean isConnectedViaWIFI = NetworkConnectionHelper.isConnectedViaWiFi(context);

        String cfgKey = "";

        if (!isConnectedViaWIFI) {
            cfgKey = "cfg_liveStreamLQ";
        } else {
            cfgKey = "cfg_liveStreamHQ";
        }

        File dbLocation = Utils.getCloudantStoreFile(context);
        SyncDocumentStore dataFilesStore = new SyncDocumentStore(Constants.DATA_FILES_STORE_NAME, dbLocation);

        Map<String, Object> tmpDoc = dataFilesStore.getDoc(cfgKey);

        if (tmpDoc != null && tmpDoc.containsKey("v")) {

            ChannelModel tmpModel = new ChannelModel();
            tmpModel.name = "radio3";
            tmpModel.isBrowsable = false;
            tmpModel.fetchIcyMetadata = false;
            tmpModel.channelId = SubCommandInterface.convertToString(tmpDoc.get("k"));
            tmpModel.shortDesc = "Livestream";
            tmpModel.channelKey = "livestream";
            tmpModel.streamType = ChannelModel.StreamType.LIVE;
            tmpModel.streamUrl = SubCommandInterface.convertToString(tmpDoc.get("v"));
            // The cover is the app_icon_url string resource; if it starts with "http",
            // getIconUriForChannel returns it as the icon.
            tmpModel.coverUrl = getString(R.string.app_icon_url);

            tmpChannels.add(tmpModel);
        }

        return tmpChannels;
    }


    @Override
    protected void initUploadService() {
        // BuildConfig.DEBUG passes the build type's debug flag, which is false in this release
        // build.
        UploadServiceConfig.initialize(this, "10003", BuildConfig.DEBUG);
    }

    @Override
    protected ResourceHelper getResourceHelperInternal() {
        return new ResourceHelper();
    }

    @Override
    protected UIHelper getUiHelperInternal() {
        return new OrientationHelper();
    }


    @Override
    public boolean interceptStreamMetadataResponse() {
        return KonsoleAutoInterface.super.interceptStreamMetadataResponse();
    }

    @Override
    public boolean isATInternetInitialized() {
        return AnalyticsATInternetManager.getInstance().isInitialized();
    }

    @Override
    public void onCreate() {
        // Calls the base onCreate first, then installs this app's config object and sets the auto
        // service's retry policy.
        super.onCreate();

        mAppConfig = new RBBKulturAppConfig(getApplicationContext());

        // Up to 20 retries with a delay of 3000 between them, plus a retry once the network is
        // restored.
        KonsoleAutoService.KonsoleAutoConfig tmpConfig = new KonsoleAutoService.KonsoleAutoConfig.Builder()
                .setRetryCount(20)
                .setRetryDelay(3000)
                .setRetryWhenNetworkRestored(true)
                .build();

        KonsoleAutoService.setConfig(tmpConfig);

        // Reading the base config here usually sets dataPcUrl before the first episode request;
        // loadPodcastEpisodes reads it again if it is still empty.
        loadBaseConfig(getApplicationContext());

        if (Utils.isPlayServicesAvailable(getApplicationContext())) {
            KonsoleCast.enableCastFeature(true);
        }

    }

    @Override
    public void setPositionPlaybackState(Bundle params) {
        KonsoleAutoInterface.super.setPositionPlaybackState(params);
    }

    /**
     * Static forwarders to the AnalyticsATInternetManager singleton; the interface methods below
     * run them on the main looper.
     */
    private static void startAudioTracking(final String title, final Integer bitrate) {
        AnalyticsATInternetManager.getInstance().startTrackAudio(title, bitrate);
    }

    private static void startVideoTracking(final String title, final Integer bitrate){
        AnalyticsATInternetManager.getInstance().startTrackVideo(title, bitrate);
    }

    private static void stopAudioTracking(){
        AnalyticsATInternetManager.getInstance().stopTrackAudio();
    }

    private static void stopVideoTracking() {
        AnalyticsATInternetManager.getInstance().stopTrackVideo();
    }

    private static void trackView(
            final String pagename,
            final String level2,
            final String level3,
            final String chapter1,
            final HashMap labels
    )
    {
        AnalyticsATInternetManager.getInstance().track(pagename, level2, level3, chapter1, labels);
    }

    private static void initAnalytics(final Bundle initParams) {
        AnalyticsATInternetManager.getInstance().initATInternetModule(initParams);
    }

    private static void applyDoNotTrack(Context context, boolean doNotTrack) {
        AnalyticsATInternetManager.getInstance().setDoNotTrack(context, doNotTrack);
    }

    /**
     * Each tracking call is posted to the main looper and returns at once. From any calling
     * thread, the manager is then used only on the main thread, in the order the calls were
     * posted.
     */
    @Override
    public void atinternetStartTrackAudio(String title, Integer bitrate){

        new Handler(getApplicationContext().getMainLooper()).post(() ->
        {
            startAudioTracking(title, bitrate);
        });

    }

    @Override
    public void atinternetStartTrackVideo(String title, Integer bitrate){
        new Handler(getApplicationContext().getMainLooper()).post(() ->
        {
            startVideoTracking(title, bitrate);
        });
    }

    @Override
    public void atinternetStopTrackAudio(){
        new Handler(getApplicationContext().getMainLooper()).post(() ->
        {
            stopAudioTracking();
        });
    }

    @Override
    public void atinternetStopTrackVideo(){
        new Handler(getApplicationContext().getMainLooper()).post(() ->
        {
            stopVideoTracking();
        });
    }

    @Override
    public void atinternetTrackView(String pagename, String level2, String level3, String chapter1, HashMap<Integer, String> labels)
    {
        new Handler(getApplicationContext().getMainLooper()).post(() ->
        {
            trackView(pagename, level2, level3, chapter1, labels);
        });
    }

    /**
     * Gathers the tracker's manifest meta-data into a Bundle, then posts initialization to the
     * main looper. String entries are copied only when non-empty, the two integer entries are
     * stored as strings, and the secure-connection flag is copied only when its key exists. A null
     * meta-data Bundle returns without initializing at all. A NameNotFoundException is only
     * logged, and initialization still runs with the entries gathered so far.
     */
    @Override
    public void initATInternetModule() {

        Bundle atInitParams = new Bundle();

        try {
            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = applicationInfo.metaData;

            if(metaData == null) {
                return;
            }

            if(StringUtils.isNotEmpty(metaData.getString("atinternet.subdomain"))) {
                atInitParams.putString(
                        "atinternet.subdomain",
                        metaData.getString("atinternet.subdomain")
                );
            }

            if(StringUtils.isNotEmpty(metaData.getString("atinternet.subdomain.secure"))) {
                atInitParams.putString(
                        "atinternet.subdomain.secure",
                        metaData.getString("atinternet.subdomain.secure")
                );
            }

            if(StringUtils.isNotEmpty("" + metaData.getInt("atinternet.siteid"))) {
                atInitParams.putString(
                        "atinternet.siteid",
                        "" + metaData.getInt("atinternet.siteid")
                );
            }

            if(StringUtils.isNotEmpty(metaData.getString("atinternet.pixelpagedate"))) {
                atInitParams.putString(
                        "atinternet.pixelpagedate",
                        metaData.getString("atinternet.pixelpagedate")
                );
            }

            if(StringUtils.isNotEmpty("" + metaData.getInt("atinternet.level2"))) {
                atInitParams.putString(
                        "atinternet.level2",
                        "" + metaData.getInt("atinternet.level2")
                );
            }

            if(StringUtils.isNotEmpty(metaData.getString("atinternet.chapter.prefix"))) {
                atInitParams.putString(
                        "atinternet.chapter.prefix",
                        metaData.getString("atinternet.chapter.prefix")
                );
            }

            if(metaData.containsKey("atinternet.subdomain.useSecureConnection")) {
                atInitParams.putBoolean(
                        "atinternet.subdomain.useSecureConnection",
                        metaData.getBoolean("atinternet.subdomain.useSecureConnection")
                );
            }


        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        new Handler(getApplicationContext().getMainLooper()).post(() ->
        {
            initAnalytics(atInitParams);
        });
    }

    /**
     * Posts the change to the main looper, while getDoNotTrack reads the manager directly, so a
     * read right after this call may still see the old value.
     */
    @Override
    public void setDoNotTrack(
            Context context,
            boolean value
    ) {
        new Handler(getApplicationContext().getMainLooper()).post(() ->
        {
            applyDoNotTrack(context, value);
        });
    }

    /**
     * Reads the "baseCfg" document from the sync store into dataPcUrl. A missing or empty document
     * clears dataPcUrl, while a document without getDataPcUrl leaves the previous value in place.
     */
    private void loadBaseConfig(Context context) {

        File dbLocation = Utils.getCloudantStoreFile(context);
        SyncDocumentStore dataFilesStore = new SyncDocumentStore(Constants.DATA_FILES_STORE_NAME, dbLocation);
        Map<String, Object> tmpDoc = dataFilesStore.getDoc("baseCfg");

        if (tmpDoc != null && tmpDoc.size() > 0) {

            if(tmpDoc.containsKey("getDataPcUrl")) {
                dataPcUrl = SubCommandInterface.convertToString(tmpDoc.get("getDataPcUrl"));
            }
        } else {
            dataPcUrl = "";
        }
    }
}
