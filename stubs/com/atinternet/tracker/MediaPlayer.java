/*
 * Stand-in for the AT Internet SDK's MediaPlayer (not served; see ATInternet): one player and its
 * lists of audios, videos, live audios and live videos.
 */
package com.atinternet.tracker;

public class MediaPlayer {

    private final MediaList<Audio> audios;
    private final MediaList<Video> videos;
    private final MediaList<LiveAudio> liveAudios;
    private final MediaList<LiveVideo> liveVideos;

    MediaPlayer(final Tracker tracker, final int playerId) {
        audios = new MediaList<>(new MediaList.Factory<Audio>() {
            @Override
            public Audio create(String name, int duration) {
                return new Audio(tracker, playerId, name, duration);
            }
        });
        videos = new MediaList<>(new MediaList.Factory<Video>() {
            @Override
            public Video create(String name, int duration) {
                return new Video(tracker, playerId, name, duration);
            }
        });
        liveAudios = new MediaList<>(new MediaList.Factory<LiveAudio>() {
            @Override
            public LiveAudio create(String name, int duration) {
                return new LiveAudio(tracker, playerId, name);
            }
        });
        liveVideos = new MediaList<>(new MediaList.Factory<LiveVideo>() {
            @Override
            public LiveVideo create(String name, int duration) {
                return new LiveVideo(tracker, playerId, name);
            }
        });
    }

    public MediaList<Audio> Audios() {
        return audios;
    }

    public MediaList<Video> Videos() {
        return videos;
    }

    public MediaList<LiveAudio> LiveAudios() {
        return liveAudios;
    }

    public MediaList<LiveVideo> LiveVideos() {
        return liveVideos;
    }
}
