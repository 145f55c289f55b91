/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent reads the item,
 * folder and sound type from the intent and calls copy. copy opens the audio as a stream, picks
 * the public folder for the type, stores the file there and returns its MediaStore URI, which then
 * becomes the default sound. From Android 10 MediaStore creates the file and gives an output
 * stream; older versions write the file directly and insert its path. One local broadcast reports
 * the outcome, and it does not say which step failed.
 */
package com.mivorio.dev455392.app1067059;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes an episode the default ringtone, notification or alarm sound (RINGTONE_TYPE, one of
 * RingtoneManager's types): copies its audio (an asset under AUDIO_FOLDER, a file on the device,
 * or a remote file) into the public folder of that type on external storage, registers the copy
 * with MediaStore and sets it as the default sound. Broadcasts RINGTONE_SET, or ERROR when
 * any step fails, through LocalBroadcastManager.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Intent extra keys and broadcast actions all share this prefix, so senders and receivers must
     * use the same full strings.
     */
    private static final String PREFIX = "com.mivorio.dev455392.app1067059.SetRingtoneService.";
    private static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // result starts as ERROR and changes only after the default sound is set, so a null URI
        // and a caught exception both end in an ERROR broadcast.
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type defaults to the ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String result = ERROR;
        try {
            Uri uri = copy(item, folder, type);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = RINGTONE_SET;
            }
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
        }
        // The broadcast carries no extras; receivers tell success from failure by its action
        // alone.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    /** Copies the item's audio into the type's public folder and returns its MediaStore entry. */
    private Uri copy(AudioItem item, String folder, int type) throws IOException {
        InputStream in;
        // isAsset is checked before isLocal, so an item that reports both is read from assets; an
        // item that is neither is opened as a URL.
        if (item.isAsset())
            in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.fileName : item.fileName);
        else if (item.isLocal())
            in = new FileInputStream(item.fileName);
        else
            in = new URL(item.fileName).openStream();
        // The finally block closes the input stream on every path, including a failed insert or
        // write.
        try {
            // TYPE_ALARM and TYPE_NOTIFICATION get their own folders; every other value,
            // TYPE_RINGTONE included, goes to the ringtones folder.
            String dir = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            String name = Uri.parse(item.fileName).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type comes from the name's extension; for an unknown extension the lookup
            // yields null, and null is what gets stored.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            // For the three handled types exactly one of these flags is true; any other type
            // leaves all three false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 the public folders are MediaStore's: it makes the file and
                // hands out a stream to it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir + "/");
                // insert may return null; then nothing is written and copy returns null, which
                // onHandleIntent reports as ERROR.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null)
                    write(in, getContentResolver().openOutputStream(uri));
            } else {
                // Before Android 10 the file goes straight into the shared folder, and the folder
                // is created first if it is missing.
                File dirFile = Environment.getExternalStoragePublicDirectory(dir);
                if (!dirFile.isDirectory() && !dirFile.mkdirs())
                    throw new IOException("Can't create " + dirFile);
                // FileOutputStream overwrites any existing file with the same name.
                File file = new File(dirFile, name);
                write(in, new FileOutputStream(file));
                // The insert happens after the write, and DATA ties the new row to the absolute
                // path just written.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            return uri;
        } finally {
            in.close();
        }
    }

    /**
     * Copies until end of stream in 8192-byte chunks and always closes out, even on failure; it
     * leaves in open for its owner to close.
     */
    private static void write(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
        } finally {
            out.close();
        }
    }
}
