/*
 * Checks that Application.getSubChannels returns at most 30 podcast episodes for a browsable
 * channel tagged "podcasts_chn". It also checks that the list is empty when the answer body is
 * empty, when the server answers 500, or when the server is gone. The base config doc stored
 * through CarFixtures.putDoc points getDataPcUrl at a local MockWebServer. Its three queued
 * answers are used in order, one per call.
 */
package de.pelrivo.kultur;

import static org.junit.Assert.assertEquals;

import com.pelrivo.automotiveutils.models.ChannelModel;

import de.pelrivo.webapp.library.utils.Constants;

import java.net.InetAddress;
import java.util.Collections;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PodcastEpisodesTest {

    @Test
    public void atMost30EpisodesAndNoneForAnEmptyBadOrFailedAnswer() throws Exception {
        Application app = (Application) RuntimeEnvironment.getApplication();
        MockWebServer server = new MockWebServer();
        // Thirty-five identical items are queued, so a result of 30 can only come from a cap and
        // not from the size of the body.
        server.enqueue(new MockResponse().setBody("{\"data\": [" + String.join(",", Collections.nCopies(35, "{\"id\": \"e\"}")) + "]}"));
        server.enqueue(new MockResponse().setBody(""));
        server.enqueue(new MockResponse().setResponseCode(500).setBody("{\"data\": [{\"id\": \"e0\"}]}"));
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // The test relies on getSubChannels reading its endpoint from the getDataPcUrl key of this
        // stored doc, which here holds the server's /pc/ base URL.
        CarFixtures.putDoc(app, Constants.DATA_FILES_STORE_NAME, "baseCfg", Map.of("getDataPcUrl", server.url("/pc/").toString()), null);
        ChannelModel tmpPodcast = new ChannelModel();
        tmpPodcast.channelId = "p1";
        tmpPodcast.isBrowsable = true;
        tmpPodcast.tag = "podcasts_chn";
        assertEquals(30, app.getSubChannels(app, tmpPodcast).size());
        assertEquals(0, app.getSubChannels(app, tmpPodcast).size());
        assertEquals(0, app.getSubChannels(app, tmpPodcast).size());
        // Three recorded requests for three calls shows that each call sent its own request rather
        // than reusing an earlier answer.
        assertEquals(3, server.getRequestCount());
        server.shutdown();
        // Once the server is shut down the connection fails, and the call still returns an empty
        // list instead of throwing.
        assertEquals(0, app.getSubChannels(app, tmpPodcast).size());
    }
}
