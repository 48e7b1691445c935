/*
 * Runs on the IntentService worker thread. It reads the whole private file named by the FILENAME
 * extra into memory, parses it with AudioCacheMap.fromJson and broadcasts the outcome. The reply
 * carries the same filename, so a receiver can match it to its request; on an ERROR reply the
 * AUDIO_CACHE extra is null.
 */
package com.mivorio.dev689882.app735469;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the download cache from the app's private file FILENAME and answers LOADED with it as
 * AUDIO_CACHE, or ERROR. A file not saved yet loads as an empty cache.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.mivorio.dev689882.app735469.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        // Stays null when the filename extra is missing or when reading or parsing fails, and null
        // picks the ERROR action below.
        AudioCacheMap cache = null;
        if (filename != null) {
            try (InputStream in = openFileInput(filename)) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read returns -1 at end of stream. A read may fill
                // only part of the buffer, so only the first 'read' bytes of each chunk are
                // written.
                for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                    text.write(buffer, 0, read);
                }
                // Decoded as UTF-8, the encoding AudioCacheSaver uses when it writes the file.
                cache = AudioCacheMap.fromJson(new JSONObject(text.toString(StandardCharsets.UTF_8.name())));
            } catch (FileNotFoundException e) {
                cache = new AudioCacheMap();
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        Intent answer = new Intent(PREFIX + "AudioCacheLoader.broadcast." + (cache != null ? "LOADED" : "ERROR"));
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(PREFIX + "extra.FILENAME", filename);
        answer.putExtra(PREFIX + "extra.AUDIO_CACHE", cache);
        sendBroadcast(answer);
    }
}
