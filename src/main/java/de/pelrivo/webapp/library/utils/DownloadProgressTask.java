/*
 * Polls the system download manager for one download and relays its progress and outcome to the
 * web page through JavaScriptDispatcher. doInBackground queries the download's row on a worker
 * thread and publishes a percentage on each pass. onProgressUpdate and onPostExecute run on the
 * main thread and call the dispatcher with the stored callback name and download id string. The
 * task reports success only on STATUS_SUCCESSFUL. A failed or vanished download, a missing status
 * column, a missing download service, or the dispatcher going away or refusing calls all end it as
 * a failure.
 */
package de.pelrivo.webapp.library.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

public class DownloadProgressTask extends AsyncTask<Long, Integer, Boolean> {
    private static final String TAG = "DownloadProgressTask";

    /**
     * The id as the web page knows it, passed back unchanged in every callback; the numeric id
     * that is polled comes from execute's argument.
     */
    private final String downloadID;
    /**
     * Name of the JavaScript function the dispatcher is told to call for progress, completion and
     * failure.
     */
    private final String jsCallback;
    private final Context mContext;

    public DownloadProgressTask(Context context, String downloadID, String jsCallback) {
        this.downloadID = downloadID;
        this.jsCallback = jsCallback;
        this.mContext = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Long... longs) {
        // track progress of download and inform js and return download status

        if (longs.length <= 0) {
            throw new UnsupportedOperationException(
                    "AsyncTask#execute must contain at least one download Id");
        }

        DownloadManager downloadService = (DownloadManager)mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadService == null) return false;
        long downloadId = longs[0];
        // The first polls come every 3 seconds; once the download is seen as pending, the interval
        // switches to 5 seconds.
        long initialCheckInterval = 3000;
        long queuedCheckInterval = 5000;

        long checkInt = initialCheckInterval;
        // Polling continues only while a dispatcher exists and accepts calls, so shutting down the
        // web side ends the task.
        while((JavaScriptDispatcher.getInstance() != null) && JavaScriptDispatcher.getInstance().isAllowJSFuncCalls()) {

            DownloadManager.Query q = new DownloadManager.Query();
            q.setFilterById(downloadId);
            // A null cursor skips straight to the sleep and is retried on the next pass.
            Cursor cursor = downloadService.query(q);
            if (cursor != null && cursor.moveToFirst()) {
                int statusColIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                if (statusColIndex < 0) {
                    cursor.close();
                    return false;
                }

                int status = cursor.getInt(statusColIndex);
                if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                    cursor.close();
                    return (status == DownloadManager.STATUS_SUCCESSFUL);
                }

                int currStatus = 0;
                int bytesCol = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                int totalCol = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                // Multiplying before dividing keeps integer precision: 2,500,000 of 10,000,000
                // bytes gives 250,000,000 / 10,000,000 = 25.
                if (bytesCol >= 0 && totalCol >= 0) {
                    long bytes = cursor.getLong(bytesCol);
                    long total = cursor.getLong(totalCol);
                    // the total is -1 until the download knows its size
                    currStatus = total > 0 ? (int)((bytes * 100) / total) : 0;
                }
                cursor.close();
                // Published even while the size is unknown, as 0.
                publishProgress(currStatus);
                // once the download is seen as pending, keep polling at the slower interval
                if (status == DownloadManager.STATUS_PENDING) {
                    checkInt = queuedCheckInterval;
                }
            } else if (cursor != null) {
                // no row: the download was removed or its id is unknown
                cursor.close();
                return false;
            }
            try {
                Thread.sleep(checkInt);
            } catch (InterruptedException e) {
                // An interrupted sleep is only logged, and the loop carries on.
                e.printStackTrace();
            }
        }
        // Reached only when the dispatcher is gone or no longer allows calls.
        return false;
    }

    @Override
    protected void onPostExecute(Boolean status) {
        super.onPostExecute(status);
        if (JavaScriptDispatcher.getInstance() != null) {
            // status is never null here, because doInBackground returns only true or false.
            if (status) {
                JavaScriptDispatcher.getInstance().dispatchDownloadCompleteFunction(
                        jsCallback, downloadID);
            } else {
                JavaScriptDispatcher.getInstance().dispatchDownloadFailedFunction(
                        jsCallback, downloadID);
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // Each publish carries exactly one value, the percentage computed in doInBackground.
        int val = values[0];
        if (JavaScriptDispatcher.getInstance() != null) {
            JavaScriptDispatcher.getInstance().dispatchDownloadProgressFunction(
                    jsCallback, downloadID, String.valueOf(val));
        }
    }

}
