/*
 * Sends screen views and audio or video play and stop events through the tracker library,
 * configured from a metadata Bundle. The constructor reads the subdomains, site id, pixel page
 * date and level2 from the Bundle and builds one tracker plus one media player. The screen and
 * media start methods act only when isConfigured holds. Audio and video each keep at most one
 * current item, live or on-demand, and starting a new one first stops the old. Opt-out state is
 * read and written through the library's Privacy visitor mode, not through this object's fields.
 */
package de.pelrivo.analytics_atinternet;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseIntArray;

import com.atinternet.tracker.ATInternet;
import com.atinternet.tracker.Audio;
import com.atinternet.tracker.CustomVar;
import com.atinternet.tracker.LiveAudio;
import com.atinternet.tracker.LiveVideo;
import com.atinternet.tracker.MediaPlayer;
import com.atinternet.tracker.Privacy;
import com.atinternet.tracker.Screen;
import com.atinternet.tracker.Tracker;
import com.atinternet.tracker.Video;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class ATInternetHelper {
  public static final String ATI_DO_NOT_TRACK_DEFAULT = "atinternet.donottrack.default";

  public static final String ATI_SUBDOMAIN_SECURE = "atinternet.subdomain.secure";
  public static final String ATI_SUBDOMAIN = "atinternet.subdomain";
  public static final String ATI_SIDE_ID = "atinternet.siteid";
  public static final String ATI_PIXEL_PAGE_DATE = "atinternet.pixelpagedate";
  public static final String ATI_LEVEL_2 = "atinternet.level2";
  public static final String ATI_USE_SECURE_CONNECTION = "atinternet.subdomain.useSecureConnection";

  public static final String ATI_CHAPTER_PREFIX = "atinternet.chapter.prefix";
  public static final String SHARED_PREF_KEY_ATI_DO_NOT_TRACK_DEFAULT_SET = "ati_donottrack_set";


  /**
   * Stays null until the constructor parses it; it is applied as level2 to every screen and media
   * item.
   */
  private Integer level2 = null;
  /**
   * Must be non-null for isConfigured to pass; in this class it is only checked for null.
   */
  private String pixelPageDate = null;

  private Tracker tracker;
  private MediaPlayer mediaPlayer;
  private LiveAudio liveAudio;
  private LiveVideo liveVideo;
  private Audio audio;
  private Video video;
  private int bitrate = 96;
  private boolean initialized = false;

  ATInternetHelper(Bundle meta) {
    try {

      String subdomain = meta.getString(ATI_SUBDOMAIN);
      String subdomainSecure = meta.getString(ATI_SUBDOMAIN_SECURE);
      String siteId = meta.getString(ATI_SIDE_ID);

      pixelPageDate = meta.getString(ATI_PIXEL_PAGE_DATE);
      // Integer.valueOf throws on a missing or non-numeric value, and the catch below then leaves
      // tracker null and initialized false.
      level2 = Integer.valueOf(meta.getString(ATI_LEVEL_2));

      boolean useSecureConnection = meta.getBoolean(ATI_USE_SECURE_CONNECTION, false);

      // Both subdomain and site id must be non-empty; otherwise no tracker is created and every
      // tracking call does nothing.
      if (StringUtils.isNotEmpty(subdomain) && StringUtils.isNotEmpty(siteId)) {
        tracker = ATInternet.getInstance().getTracker("defaultTracker", new HashMap<String, Object>() {
          {
            put("log", subdomain);
            put("logSSL", subdomainSecure);
            put("site", siteId);
            put("secure", useSecureConnection);
          }
        });
        mediaPlayer = tracker.Players().add();
        // initialized depends only on the tracker, so it can be true while isConfigured is false
        // because the pixel page date is absent.
        initialized = true;
      }
    } catch (Exception e) {

    }
  }

  private boolean isConfigured() {
    if (tracker == null) {
      return false;
    }
    if (pixelPageDate == null) {
      return false;
    }
    return true;
  }

  /**
   * Compares the library's current visitor mode string with "optout", ignoring case.
   */
  boolean isOptedOut(Context context) {
    return (Privacy.getVisitorModeString().equalsIgnoreCase("optout"));
  }


  void trackScreen(String name,
                   String chapter1,
                   String chapter2,
                   String chapter3,
                   HashMap customVars) {

    if (isConfigured()) {

      // chapter1 is always passed, while chapter2 and chapter3 are added only when non-empty.
      Screen screen = tracker.Screens().add(name, chapter1).setLevel2(level2);

      if (StringUtils.isNotEmpty(chapter2)) {
        screen.setChapter2(chapter2);
      }

      if (StringUtils.isNotEmpty(chapter3)) {
        screen.setChapter3(chapter3);
      }

      // Keys must be Integer and values String. Entries with null or empty values are skipped, so
      // {1:"a", 2:""} adds only variable 1.
      for (Object o : customVars.keySet()) {
        Integer key = (Integer) o;
        if (StringUtils.isNotEmpty((CharSequence) customVars.get(key))) {
          screen.CustomVars().add(key
              , (String) customVars.get(key), CustomVar.CustomVarType.App);
        }
      }

      screen.sendView();
    }
  }

  void setOptOut(Context context, boolean doNotTrack) {
    // false selects opt-in and true selects opt-out.
    if (doNotTrack == false) {
      Privacy.setVisitorMode(Privacy.VisitorMode.OptIn);
    } else {
      Privacy.setVisitorMode(Privacy.VisitorMode.OptOut);
    }
  }


  void startAudioTracking(String title, Integer bitrate) {
    if (isConfigured()) {
      // Any current live or on-demand audio is stopped first, so only one audio item is tracked at
      // a time.
      if (liveAudio != null || audio != null) {
        stopAudioTracking();
      }

      // bitrate here is the parameter, not the field of the same name.
      audio = mediaPlayer.Audios().add(title, bitrate).setMediaLevel2(level2);
      SparseIntArray volume = new SparseIntArray();
      // The play event carries a one-entry volume map with key 0.
      volume.append(0, 15);
      audio.sendPlay(volume);

      tracker.dispatch();

    }

  }

  void startLiveAudioTracking(String title) {
    if (isConfigured()) {
      if (liveAudio != null || audio != null) {
        stopAudioTracking();
      }

      liveAudio = mediaPlayer.LiveAudios().add(title).setMediaLevel2(level2);
      SparseIntArray volume = new SparseIntArray();
      volume.append(0, 15);
      liveAudio.sendPlay(volume);
    }
  }

  void startLiveVideoTracking(String title) {
    if (isConfigured()) {
      if (liveVideo != null || video != null) {
        stopVideoTracking();
      }
      liveVideo = mediaPlayer.LiveVideos().add(title).setMediaLevel2(level2);
      SparseIntArray volume = new SparseIntArray();
      volume.append(0, 15);
      liveVideo.sendPlay(volume);
    }
  }

  void startVideoTracking(String title, Integer bitrate) {
    if (isConfigured()) {
      if (liveVideo != null || video != null) {
        stopVideoTracking();
      }

      video = mediaPlayer.Videos().add(title, bitrate).setMediaLevel2(level2);
      SparseIntArray volume = new SparseIntArray();
      volume.append(0, 15);
      video.sendPlay(volume);

      tracker.dispatch();

    }
  }

  void stopAudioTracking() {
    // No media player exists when the tracker could not be set up
    if (mediaPlayer == null) {
      return;
    }
    // The player's collections are cleared before the held objects send their stop events.
    if (mediaPlayer.Audios() != null) {
      mediaPlayer.Audios().removeAll();
    }
    if (mediaPlayer.LiveAudios() != null) {
      mediaPlayer.LiveAudios().removeAll();
    }
    if (liveAudio != null) {
      liveAudio.sendStop();
    }
    // References are cleared even when already null, so a later start finds no current audio.
    liveAudio = null;
    if (audio != null) {
      audio.sendStop();
    }
    audio = null;
  }

  public boolean isInitalized() {
    return initialized;
  }

  void stopVideoTracking() {
    // No media player exists when the tracker could not be set up
    if (mediaPlayer == null) {
      return;
    }
    if (mediaPlayer.Videos() != null) {
      mediaPlayer.Videos().removeAll();
    }
    if (mediaPlayer.LiveVideos() != null) {
      mediaPlayer.LiveVideos().removeAll();
    }
    if (video != null) {
      video.sendStop();
    }
    video = null;
    if (liveVideo != null) {
      liveVideo.sendStop();
    }
    liveVideo = null;
  }
}
