/*
 * Stand-in for the AT Internet SDK's media lists (Audios, Videos, LiveAudios, LiveVideos; not
 * served; see ATInternet), one generic class here: the media of one kind added to a player.
 */
package com.atinternet.tracker;

import java.util.ArrayList;
import java.util.List;

public class MediaList<T extends RichMedia> {

    interface Factory<T> {
        T create(String name, int duration);
    }

    private final Factory<T> factory;
    private final List<T> list = new ArrayList<>();

    MediaList(Factory<T> factory) {
        this.factory = factory;
    }

    /** As in the SDK, a medium already added under the same name is returned again. */
    public synchronized T add(String name, int duration) {
        for (T tmpMedium : list) {
            if (tmpMedium.getName() == null ? name == null : tmpMedium.getName().equals(name)) {
                return tmpMedium;
            }
        }
        T tmpMedium = factory.create(name, duration);
        list.add(tmpMedium);
        return tmpMedium;
    }

    public T add(String name) {
        return add(name, 0);
    }

    public synchronized void removeAll() {
        list.clear();
    }
}
