/*
 * Turns the cache file named in an intent back into an AudioCacheMap and reports the result by
 * broadcast. The bytes are read whole, unmarshalled into a Parcel, rewound and handed to
 * AudioCacheMap.CREATOR, so the file must hold exactly what AudioCacheMap.writeToParcel produced.
 * Any read or parse failure turns the action into ERROR, and FILENAME is added either way so a
 * receiver can match the reply to its request.
 */
package com.qualador.yeojachingu.musicoffline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads back the file that AudioCacheSaver wrote and broadcasts LOADED with the map and FILENAME,
 * or ERROR with FILENAME.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.qualador.yeojachingu.musicoffline.extra.FILENAME");
        Intent broadcast = new Intent("com.qualador.yeojachingu.musicoffline.AudioCacheLoader.broadcast.LOADED");
        Parcel parcel = Parcel.obtain();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            FileInputStream in = openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                // Reads in 8 KB chunks until read returns -1 at the end of the file.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
            // Unmarshalling leaves the position at the end of the data, so without this rewind
            // createFromParcel would read nothing valid.
            parcel.setDataPosition(0);
            broadcast.putExtra("com.qualador.yeojachingu.musicoffline.extra.AUDIO_CACHE",
                    AudioCacheMap.CREATOR.createFromParcel(parcel));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // RuntimeException is caught as well because a corrupt file can make the parcel reads
            // or CacheStatus.valueOf throw, and that must still produce an ERROR broadcast.
            broadcast.setAction("com.qualador.yeojachingu.musicoffline.AudioCacheLoader.broadcast.ERROR");
        } finally {
            parcel.recycle();
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.qualador.yeojachingu.musicoffline.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
