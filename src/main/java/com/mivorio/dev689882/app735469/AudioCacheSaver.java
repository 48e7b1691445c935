/*
 * Runs on the IntentService worker thread. It takes the map from the AUDIO_CACHE extra, serializes
 * it with toJson and writes it as UTF-8 into a private file. MODE_PRIVATE without append replaces
 * the file's contents on each save. The result is broadcast with the filename echoed back, and
 * this file is what AudioCacheLoader reads.
 */
package com.mivorio.dev689882.app735469;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the download cache (AUDIO_CACHE) to the app's private file FILENAME, as JSON, and
 * answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.mivorio.dev689882.app735469.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra(PREFIX + "extra.AUDIO_CACHE");
        // Starts as ERROR, so a missing extra and a failed write both end in the ERROR broadcast;
        // only a completed write sets SAVED.
        String result = "ERROR";
        if (filename != null && cache != null) {
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                out.write(cache.toJson().toString().getBytes(StandardCharsets.UTF_8));
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        Intent answer = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(PREFIX + "extra.FILENAME", filename);
        sendBroadcast(answer);
    }
}
