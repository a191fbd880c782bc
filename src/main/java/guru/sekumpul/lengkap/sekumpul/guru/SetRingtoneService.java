package guru.sekumpul.lengkap.sekumpul.guru;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the phone's default sound of one kind, one request at a time on its worker thread.
 * The track AUDIO_ITEM (an asset under the folder AUDIO_FOLDER, else a file read from its URL) is
 * copied into the shared Ringtones, Notifications or Alarms folder, entered in the media store as
 * that kind of sound, and made the default for RINGTONE_TYPE (a RingtoneManager type). It then
 * broadcasts RINGTONE_SET, or ERROR with ERROR_MESSAGE, each carrying the request's extras.
 */
public class SetRingtoneService extends IntentService {

    private static final String NAME = "guru.sekumpul.lengkap.sekumpul.guru.SetRingtoneService.";
    public static final String AUDIO_ITEM = NAME + "AUDIO_ITEM";
    public static final String AUDIO_FOLDER = NAME + "AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = NAME + "RINGTONE_TYPE";
    public static final String RINGTONE_SET = NAME + "RINGTONE_SET";
    public static final String ERROR = NAME + "ERROR";
    public static final String ERROR_MESSAGE = "guru.sekumpul.lengkap.sekumpul.guru.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(RINGTONE_SET);
        try {
            RingtoneManager.setActualDefaultRingtoneUri(this, type,
                    copyToMediaStore(item, intent.getStringExtra(AUDIO_FOLDER), type));
        } catch (IOException | RuntimeException e) {
            result.setAction(ERROR);
            result.putExtra(ERROR_MESSAGE, getString(R.string.unable_to_set_sound,
                    (null == item) ? "" : item.title, e.getMessage()));
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        sendBroadcast(result);
    }

    /** Copies the track into the shared folder of its kind and returns its media store entry. */
    private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
        String directory = Environment.DIRECTORY_RINGTONES;
        String kind = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            kind = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            kind = MediaStore.Audio.AudioColumns.IS_ALARM;
        }
        String name = new File(Uri.parse(item.uri).getPath()).getName();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(name));

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, (null == item.title || item.title.isEmpty()) ? name : item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, (null == mimeType) ? "audio/mpeg" : mimeType);
        values.put(kind, true);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        try (InputStream in = open(item, folder)) {
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (null == uri) throw new IOException("The media store refused " + name);
                copy(in, resolver.openOutputStream(uri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getPath());
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getPath()), values);
                if (null == uri) throw new IOException("The media store refused " + name);
            }
            return uri;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (OutputStream target = out) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                target.write(buffer, 0, count);
            }
        }
    }

    /** An asset track is read under the playlist's folder when that is not empty. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.type == AudioItem.TrackType.ASSET_FILE) {
            boolean inFolder = (null != folder && !folder.isEmpty());
            return getAssets().open(inFolder ? folder + "/" + item.uri : item.uri);
        }
        return new URL(item.uri).openStream();
    }
}
