/*
 * Handles each intent on the IntentService worker thread. It reads the item, asset-folder and type
 * extras and picks the shared folder from the type. It then creates the destination, copies the
 * bytes through open and copy, and sets the default sound. On Q and later the destination is a
 * MediaStore row placed by RELATIVE_PATH; before Q, or if that insert returns null, it is a plain
 * file in the public folder, registered through the DATA column before Q. Any IOException or
 * RuntimeException, including a null item, leads to the ERROR broadcast instead of RINGTONE_SET,
 * and one broadcast is sent per intent.
 */
package com.mivorio.dev689882.app735469;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (an asset under AUDIO_FOLDER, a file or a web file) to the shared Ringtones,
 * Notifications or Alarms folder and makes it the default sound of RINGTONE_TYPE. Answers
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * All extra keys and broadcast actions share this prefix, e.g. PREFIX + "AUDIO_ITEM".
     */
    private static final String PREFIX = "com.mivorio.dev689882.app735469.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra defaults to TYPE_RINGTONE.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent answer;
        try {
            // TYPE_ALARM maps to Alarms and TYPE_NOTIFICATION to Notifications; any other value,
            // including TYPE_ALL, maps to Ringtones.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            // The name is the text after the last '/': "sounds/bell.mp3" gives "bell.mp3"; with no
            // '/', lastIndexOf returns -1 and the whole location is used.
            String name = item.location.substring(item.location.lastIndexOf('/') + 1);
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // guessContentTypeFromName returns null for an unknown extension, and "audio/mpeg" is
            // stored then.
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // At most one flag is true; for a type such as TYPE_ALL all three are false even
            // though the file goes under Ringtones.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = null;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store places the file in the shared folder and hands out its stream.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            // uri is non-null here only when the Q media-store insert succeeded.
            if (uri != null) {
                out = getContentResolver().openOutputStream(uri);
            } else {
                File targetDirectory = Environment.getExternalStoragePublicDirectory(directory);
                // The mkdirs result is ignored; if the folder is missing, FileOutputStream throws
                // and the ERROR broadcast follows.
                targetDirectory.mkdirs();
                File target = new File(targetDirectory, name);
                out = new FileOutputStream(target);
                // On Q or later, reaching this branch means the insert already failed, so no
                // second insert is tried.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                    uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
                }
                if (uri == null) {
                    // When no media-store row exists, the file Uri becomes the ringtone Uri.
                    uri = Uri.fromFile(target);
                }
            }
            // The destination is created before the source is opened; copy closes both streams
            // once it finishes.
            copy(open(item, folder), out);
            // Writing the default sound needs the WRITE_SETTINGS permission; a SecurityException
            // is a RuntimeException and so yields ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            answer = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            answer = new Intent(PREFIX + "ERROR");
        }
        // Every category on a broadcast must appear in a receiver's filter, so receivers must list
        // CATEGORY_DEFAULT.
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(answer);
    }

    /**
     * An asset is read relative to a non-empty folder ("music" and "a.mp3" give "music/a.mp3"), a
     * web location through a URL stream, and anything else as a file path.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.location : item.location);
        } else if (item.isWebLocation()) {
            return new URL(item.location).openStream();
        }
        return new FileInputStream(item.location);
    }

    /**
     * try-with-resources closes both streams even if a read or write throws; each pass writes only
     * the count just read into the 8 KB buffer.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (InputStream source = in; OutputStream target = out) {
            byte[] buffer = new byte[8192];
            for (int read = source.read(buffer); read != -1; read = source.read(buffer)) {
                target.write(buffer, 0, read);
            }
        }
    }
}
