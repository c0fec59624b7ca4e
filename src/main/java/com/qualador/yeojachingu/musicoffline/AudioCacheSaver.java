/*
 * Persists an AudioCacheMap passed in an intent to an app-private file and announces the outcome.
 * The map is flattened with its own writeToParcel, the raw Parcel bytes are written in one go with
 * MODE_PRIVATE, which replaces any earlier file of that name, and the Parcel is recycled whatever
 * happens. AudioCacheLoader reads this format back, so the two must change together.
 */
package com.qualador.yeojachingu.musicoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map from the AUDIO_CACHE extra to the app-private file named by FILENAME, in the
 * map's parcel form, then broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.qualador.yeojachingu.musicoffline.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.qualador.yeojachingu.musicoffline.extra.AUDIO_CACHE");
        String action = "com.qualador.yeojachingu.musicoffline.AudioCacheSaver.broadcast.SAVED";
        Parcel parcel = Parcel.obtain();
        try {
            map.writeToParcel(parcel, 0);
            FileOutputStream out = openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(parcel.marshall());
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Only I/O errors turn the reply into ERROR, and FILENAME is attached in both cases.
            action = "com.qualador.yeojachingu.musicoffline.AudioCacheSaver.broadcast.ERROR";
        } finally {
            parcel.recycle();
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.qualador.yeojachingu.musicoffline.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
