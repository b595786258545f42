package com.pelrivo.automotiveutils.utils;

import com.pelrivo.automotiveutils.models.ChannelModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Voice search over the channel tree.
 */
public class SearchUtil {

    private SearchUtil() {
    }

    /**
     * @return the playable channels (not browsable, with a stream URL) of the given channels and
     * all their sub-channels, in tree order, each channel id once
     */
    public static List<ChannelModel> extractPlayableChannels(List<ChannelModel> channels) {
        List<ChannelModel> tmpPlayable = new ArrayList<>();
        collectPlayable(channels, tmpPlayable, new HashSet<>());
        return tmpPlayable;
    }

    private static void collectPlayable(List<ChannelModel> channels, List<ChannelModel> playable, Set<String> seenIds) {
        if (channels == null) {
            return;
        }
        for (ChannelModel tmpChannel : channels) {
            if (tmpChannel == null) {
                continue;
            }
            if (!tmpChannel.isBrowsable && StringUtils.isNotEmpty(tmpChannel.streamUrl) && seenIds.add(tmpChannel.channelId)) {
                playable.add(tmpChannel);
            }
            collectPlayable(tmpChannel.subChannels, playable, seenIds);
        }
    }

    /**
     * Best match by name, ignoring case: an equal name wins; else a name contained in the query
     * or containing it, the one closest in length; else the name sharing the most words with the
     * query. The earlier channel wins a tie.
     *
     * @return the matching channel, or null if no name matches at all
     */
    public static ChannelModel getChannelFromQuery(List<ChannelModel> channels, String query) {
        if (channels == null || StringUtils.isBlank(query)) {
            return null;
        }
        String tmpQuery = query.trim().toLowerCase(Locale.ROOT);
        ChannelModel tmpBest = null;
        int tmpBestScore = 0;
        for (ChannelModel tmpChannel : channels) {
            if (tmpChannel == null || StringUtils.isBlank(tmpChannel.name)) {
                continue;
            }
            int tmpScore = matchScore(tmpChannel.name.trim().toLowerCase(Locale.ROOT), tmpQuery);
            if (tmpScore > tmpBestScore) {
                tmpBest = tmpChannel;
                tmpBestScore = tmpScore;
            }
        }
        return tmpBest;
    }

    private static int matchScore(String name, String query) {
        if (name.equals(query)) {
            return Integer.MAX_VALUE;
        }
        if (name.contains(query) || query.contains(name)) {
            // always above any word count below
            return 100000 - Math.abs(name.length() - query.length());
        }
        int tmpCommonWords = 0;
        Set<String> tmpNameWords = new HashSet<>(Arrays.asList(StringUtils.split(name)));
        for (String tmpWord : new HashSet<>(Arrays.asList(StringUtils.split(query)))) {
            if (tmpNameWords.contains(tmpWord)) {
                tmpCommonWords++;
            }
        }
        return tmpCommonWords;
    }
}
