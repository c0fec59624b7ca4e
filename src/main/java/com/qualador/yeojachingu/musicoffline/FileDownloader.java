/*
 * Downloads one file per intent and reports each stage by broadcast: DOWNLOADING first, then
 * DOWNLOADED or ERROR. When the target exists and OVERWRITE is false, no request is made and
 * DOWNLOADED follows at once. A non-200 response, a refused content type and a failed rename all
 * raise IOException, so one catch handles them by deleting the part file and broadcasting ERROR
 * with the exception text. Every broadcast carries FROM_URI and TO_PATH so that receivers can
 * match it to the request.
 */
package com.qualador.yeojachingu.musicoffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH with an HTTP GET. The body goes to a part file that is renamed
 * once complete, so a refused or failed download leaves no file at TO_PATH.
 */
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fromUri = intent.getStringExtra("com.qualador.yeojachingu.musicoffline.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.qualador.yeojachingu.musicoffline.extra.TO_PATH");
        String accept = intent.getStringExtra("com.qualador.yeojachingu.musicoffline.extra.ACCEPT_HEADER");
        boolean overwrite = intent.getBooleanExtra("com.qualador.yeojachingu.musicoffline.extra.OVERWRITE", false);
        ArrayList<String> refusedTypes = intent.getStringArrayListExtra("com.qualador.yeojachingu.musicoffline.extra.UNACCEPTABLE_MIME_TYPES");

        // Sent before the existence check, so it goes out even when nothing will be fetched.
        sendBroadcast(broadcastIntent("com.qualador.yeojachingu.musicoffline.FileDownloader.broadcast.DOWNLOADING", fromUri, toPath));

        File file = new File(toPath);
        if (overwrite || !file.exists()) {
            File part = new File(toPath + ".part");
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                if (accept != null) connection.setRequestProperty("Accept", accept);
                int code = connection.getResponseCode();
                // Any status but 200, such as 404 or 206, counts as a failure.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + fromUri);
                }
                String contentType = connection.getContentType();
                // Compares only the media type in lower case: "text/html; charset=utf-8" becomes
                // "text/html", so the refused list must hold lower-case types without parameters.
                if (contentType != null && refusedTypes != null
                        && refusedTypes.contains(contentType.split(";")[0].trim().toLowerCase())) {
                    throw new IOException("Unacceptable content type " + contentType + " for " + fromUri);
                }
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    // The output is closed before the rename so that all bytes are in the part
                    // file when it takes the final name.
                    out.close();
                    in.close();
                }
                // Renaming only after a full copy means TO_PATH never holds a partial body.
                if (!part.renameTo(file)) {
                    throw new IOException("Unable to write " + toPath);
                }
            } catch (IOException e) {
                // Removes whatever partial data was written; if no part file was created, delete
                // just returns false.
                part.delete();
                Intent error = broadcastIntent("com.qualador.yeojachingu.musicoffline.FileDownloader.broadcast.ERROR", fromUri, toPath);
                error.putExtra("com.qualador.yeojachingu.musicoffline.extra.ERROR_MESSAGE", e.toString());
                sendBroadcast(error);
                return;
            } finally {
                if (connection != null) connection.disconnect();
            }
        }

        Intent downloaded = broadcastIntent("com.qualador.yeojachingu.musicoffline.FileDownloader.broadcast.DOWNLOADED", fromUri, toPath);
        // AUTOPLAY from the request is passed on unchanged, and is false when the request has
        // none.
        downloaded.putExtra("com.qualador.yeojachingu.musicoffline.extra.AUTOPLAY",
                intent.getBooleanExtra("com.qualador.yeojachingu.musicoffline.extra.AUTOPLAY", false));
        sendBroadcast(downloaded);
    }

    private Intent broadcastIntent(String action, String fromUri, String toPath) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.qualador.yeojachingu.musicoffline.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.qualador.yeojachingu.musicoffline.extra.TO_PATH", toPath);
        return broadcast;
    }
}
