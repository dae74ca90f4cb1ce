/*
 * As an IntentService it handles each request on a worker thread, one intent after another. The
 * track is opened as a stream, a target folder is chosen from the type, and MediaStore values are
 * built. The file is then written and registered in one of two ways by API level, and the new
 * entry becomes the default sound. Any IOException or RuntimeException on the way, such as a
 * missing AUDIO_ITEM extra or a MediaStore failure, ends in the ERROR broadcast instead of
 * RINGTONE_SET.
 */
package com.mivorio.dev614192.app765048;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (from
 * assets/<folder>/<uri>, or from its file or address) to the shared Ringtones, Notifications or
 * Alarms folder, registered in MediaStore, and sets it with RingtoneManager. Broadcasts
 * RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    public static final String AUDIO_ITEM = "com.mivorio.dev614192.app765048.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.mivorio.dev614192.app765048.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.mivorio.dev614192.app765048.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.mivorio.dev614192.app765048.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.mivorio.dev614192.app765048.SetRingtoneService.ERROR";
    public static final String ERROR_MESSAGE = "com.mivorio.dev614192.app765048.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type extra means TYPE_RINGTONE.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The input stream is closed on every path, including failures; copy closes the output
        // side itself.
        try (InputStream in = open(item, folder)) {
            // Only TYPE_NOTIFICATION and TYPE_ALARM have their own folders, and any other value
            // goes to Ringtones; for example, TYPE_ALARM gives DIRECTORY_ALARMS.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The file name is the item's last path segment, so "tones/bell.mp3" is stored as
            // "bell.mp3".
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            String mimeType = URLConnection.guessContentTypeFromName(name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // At most one of these three flags is true, matching the type; a type outside the
            // three leaves all of them false.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            ContentResolver resolver = getContentResolver();
            Uri sound;
            // From Android 10, apps write shared folders through MediaStore with a relative path
            // rather than a file path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Shared storage is written through MediaStore: the entry first, then its file.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (sound == null) {
                    throw new IOException("MediaStore did not register " + name);
                }
                copy(in, resolver.openOutputStream(sound));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The mkdirs result is not checked; if the folder cannot be made, the
                // FileOutputStream below throws and the ERROR broadcast follows.
                dir.mkdirs();
                File file = new File(dir, name);
                // A file of the same name in that folder is overwritten.
                copy(in, new FileOutputStream(file));
                String path = file.getAbsolutePath();
                values.put(MediaStore.MediaColumns.DATA, path);
                // getContentUriForPath picks the external or the internal audio table depending on
                // where the path lies.
                Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
                // A copy set before is registered anew.
                resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                sound = resolver.insert(table, values);
                if (sound == null) {
                    throw new IOException("MediaStore did not register " + path);
                }
            }
            // On Android 6 and later this needs the WRITE_SETTINGS permission, and a
            // SecurityException here is caught below and sent as ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            broadcast(new Intent(RINGTONE_SET));
        } catch (IOException | RuntimeException e) {
            Intent error = new Intent(ERROR);
            // String.valueOf turns a null message into "null", so receivers always get a non-null
            // ERROR_MESSAGE.
            error.putExtra(ERROR_MESSAGE, String.valueOf(e.getMessage()));
            broadcast(error);
        }
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // The folder is a prefix only when it is non-empty: folder "tones" and uri "bell.mp3"
            // give "tones/bell.mp3", while a null or empty folder gives "bell.mp3".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // Other items need a URL with a scheme, such as file: or https:; a bare path throws
        // MalformedURLException, which is an IOException, and the ERROR broadcast follows.
        return new URL(item.uri).openStream();
    }

    /**
     * The copy runs in 8 KiB chunks until end of stream and closes only the output, since the
     * caller owns the input.
     */
    private static void copy(InputStream in, OutputStream to) throws IOException {
        try (OutputStream out = to) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }

    private void broadcast(Intent intent) {
        // A receiver must list CATEGORY_DEFAULT in its IntentFilter to match, because every
        // category of a broadcast intent has to be in the filter.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
}
