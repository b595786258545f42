/*
 * Opens a downloaded file with a view intent once one of the downloads this receiver was told
 * about finishes. Callers register download-manager ids through addDownloadId. onReceive ignores
 * any broadcast whose id is not in that set. For a matching id it removes the id, so each download
 * is handled once, then asks the download manager for the file's URI and MIME type and reports the
 * outcome through the Listener. After removeAllDownloadIds no broadcast is acted on until new ids
 * are added.
 */
package de.pelrivo.webapp.library.receivers;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class DownloadCompleteReceiver extends BroadcastReceiver {
    private static final String TAG = "DownloadComplete";

    public interface Listener {
        void onFileOpenSuccess();
        void onFileOpenFailed();
    }
    private final Listener listener;
    /**
     * Ids of downloads still waiting for their completion broadcast; being a set, an id added
     * twice is kept once.
     */
    private final Set<Long> downloadIds = new HashSet<>();

    public DownloadCompleteReceiver(@NonNull Listener listener) {
        this.listener = listener;
    }

    /**
     * @param newDownloadId a long representing a newly created download Id
     * from Android's DownloadManager.
     */
    public void addDownloadId(long newDownloadId) {
        Log.d(TAG, "addDownloadId :: " + newDownloadId);
        // Ids of zero or below are dropped, so the -1 default read in onReceive can never match a
        // stored id.
        if (newDownloadId > 0) downloadIds.add(newDownloadId);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive :: " + intent);
        if (intent == null) return;
        // Yields -1 when the broadcast carries no id extra, which never matches (see
        // addDownloadId).
        long download_id = intent.getLongExtra(
                DownloadManager.EXTRA_DOWNLOAD_ID, -1);

        if (!downloadIds.contains(download_id)) {
            return;
        }

        DownloadManager downloadService =
                (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The id is removed before the null check on the service, so it is consumed even when the
        // file cannot be looked up.
        downloadIds.remove(download_id);
        if (downloadService == null) return;

        Uri targetUri = downloadService.getUriForDownloadedFile(download_id);
        String mimeType = downloadService.getMimeTypeForDownloadedFile(download_id);
        Log.d(TAG, "Downloaded File URI for Id=" + downloadService + " [" + mimeType + "] :: " + targetUri);
        // A view intent needs both a URI and a MIME type, so a missing or empty one is reported as
        // a failure without trying to open anything.
        if (targetUri == null || StringUtils.isEmpty(targetUri.toString()) || StringUtils.isEmpty(mimeType)) {
            listener.onFileOpenFailed();
            return;
        }
        try {
            Intent promptOpen = new Intent(Intent.ACTION_VIEW);
            promptOpen.setDataAndType(targetUri, mimeType);
            // NEW_TASK is needed because a receiver's context is not an activity; the read grant
            // lets the chosen app open the download's content URI.
            promptOpen.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(promptOpen);
            listener.onFileOpenSuccess();
        } catch (ActivityNotFoundException e) {
            Log.d(TAG, "Exception :: " + e.getMessage());
            e.printStackTrace();
            // Reached when no installed app handles this MIME type.
            listener.onFileOpenFailed();
        }
    }

    public void removeAllDownloadIds() {
        downloadIds.clear();
    }
}
