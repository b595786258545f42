/*
 * Two AsyncTask subclasses that do network work off the main thread. AudioAsync downloads the
 * whole body at a URL into a file descriptor the caller supplies. BitmapAsync takes a JSON string
 * holding a "url" and an optional "data" object. It sends a form-encoded POST when data is
 * present, and the connection's default request otherwise, then decodes the response into a
 * Bitmap. Both log exceptions and give null instead. Neither calls publishProgress, so their
 * onProgressUpdate methods only log.
 */
package de.pelrivo.webapp.library.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.Nullable;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okio.Okio;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public class AsyncTaskUtil {

    public static class AudioAsync extends AsyncTask<String, String, Void> {

        String TAG = getClass().getSimpleName();
        /**
         * Destination for the downloaded bytes, supplied by the caller.
         */
        private final FileDescriptor mFileDescriptor;

        public AudioAsync(FileDescriptor fileDescriptor) {
            mFileDescriptor = fileDescriptor;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG, TAG + " PreExceute");
        }

        @Override
        protected Void doInBackground(@NotNull String... audioURL) {
            Log.d(TAG, TAG + " DoINBackGround");
            try {
                // Only the first argument is used; an empty URL ends the task with nothing
                // written.
                String AudioURL = audioURL[0];
                if (StringUtils.isEmpty(AudioURL)) return null;
                URL u = new URL(AudioURL);
                // Read to the end, since a chunked response has no Content-Length.
                try (DataInputStream stream = new DataInputStream(u.openStream());
                     DataOutputStream fos = new DataOutputStream(new FileOutputStream(mFileDescriptor))) {
                    // Reads the entire stream into memory before writing, so the whole file must
                    // fit in the heap at once.
                    byte[] audioData = Okio.buffer(Okio.source(stream)).readByteArray();
                    fos.write(audioData);
                    fos.flush();
                }
            } catch (Exception e) {
                // Any failure, whether network or file, is only logged; the caller gets no signal
                // beyond the null result.
                Log.d(TAG, "doInBackground: " + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(@Nullable Void unused) {
            super.onPostExecute(unused);
            Log.d(TAG, TAG + " onPostExecute");
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            Log.d(TAG, TAG + " onProgressUpdate");
            Log.d(TAG, "You are in progress update ... " + values[0]);
        }
    }

    public static class BitmapAsync extends AsyncTask<String, String, Bitmap> {

        String TAG = getClass().getSimpleName();

        /**
         * Builds an application/x-www-form-urlencoded body by URL-encoding each key and value as
         * UTF-8 and joining the pairs with "&". For example, [("a","x y"),("b","1")] gives
         * "a=x+y&b=1". An empty list gives an empty string.
         */
        private String getQuery(List<Pair<String, String>> params) throws UnsupportedEncodingException {
            StringBuilder result = new StringBuilder();
            boolean first = true;

            for (Pair<String, String> pair : params) {
                if (first) {
                    first = false;
                } else {
                    result.append("&");
                }

                result.append(URLEncoder.encode(pair.first, "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(pair.second, "UTF-8"));
            }

            return result.toString();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG, TAG + " PreExceute");
        }

        @Override
        protected Bitmap doInBackground(@NotNull String... urls) {
            Log.d(TAG, TAG + " DoINBackGround");
            Bitmap resultImg;
            try {
                String urlStr = urls[0];
                // The argument is a JSON object, not a bare URL; a string that is not JSON throws
                // here and the task returns null.
                JSONObject jsonObject = new JSONObject(urlStr);
                if (!StringUtils.isNotEmpty(jsonObject.getString("url"))) return null;
                String url = jsonObject.getString("url");
                URL u = new URL(url);

                HttpURLConnection conn = (HttpURLConnection) u.openConnection();
                List<Pair<String, String>> params = new ArrayList<>();
                // optJSONObject gives null when "data" is absent, which leaves the connection on
                // its default request method.
                JSONObject data = jsonObject.optJSONObject("data");
                if (data != null) {
                    conn.setRequestMethod("POST");

                    conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
                    conn.setRequestProperty("Accept", "*/*");

                    conn.setDoInput(true); // default is true for input request
                    conn.setDoOutput(true); // set request type as output

                    Iterator<String> keys = data.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String value = data.getString(key);
                        // Pairs with an empty key or value are left out of the form body.
                        if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value)) {
                            params.add(new Pair<>(key, value));
                        }
                    }

                    // The body is written before the response is read.
                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
                    writer.write(getQuery(params));
                    writer.flush();
                    writer.close();
                    os.close();
                }

                try (InputStream in = conn.getInputStream()) {
                    // decodeStream returns null for a body it cannot decode as an image, so a null
                    // result covers both that case and a request failure.
                    resultImg = BitmapFactory.decodeStream(in);
                }

            } catch (Exception e) {
                Log.d(TAG, "doInBackground: " + e.getMessage());
                return null;
            }
            return resultImg;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            Log.d(TAG, TAG + " onPostExecute");
            // Only logs; a caller that needs the bitmap has to override onPostExecute or call
            // get().
            Log.d(TAG, "" + bitmap);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            Log.d(TAG, TAG + " onProgressUpdate");
            Log.d(TAG, "You are in progress update ... " + values[0]);
        }
    }


}
