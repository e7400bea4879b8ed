package host;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import androidx.work.impl.WorkManagerInitializer;

import com.lorvirio.genius.Constants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import example.backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start under Robolectric: what Android gives the app on a real device (an
 * ANDROID_ID, a last known location, alarm ringtones in the media store, WorkManager's provider
 * started as at process start), and the app's backend replaced by the server in stubs/.
 */
public class Device {

    public static final String ANDROID_ID = "5f3c2a9e81d04b7a";
    /** The device stands at 12 Maple Ave of stubs/resources/places.json. */
    public static final double LATITUDE = 39.7921, LONGITUDE = -89.6602;
    public static final String[] RINGTONES = {"Morning Bell", "Rooster", "Soft Chimes"};

    private static BackendServer backend;

    /** Gives the device what Android would, and points the app's backend setting at this machine. */
    public static void prepare() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(LATITUDE);
        here.setLongitude(LONGITUDE);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Robolectric.setupContentProvider(RingtoneStore.class, MediaStore.AUTHORITY);
        // Every sound the media store names plays for 30 seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30_000, 0));
        Robolectric.setupContentProvider(WorkManagerInitializer.class, app.getPackageName() + ".workmanager-init");
        Constants.API_BASE_URL = backend().getBaseUrl();
    }

    /** One replacement backend for the whole run, on a free port of 127.0.0.1. */
    public static synchronized BackendServer backend() throws Exception {
        if (backend == null) {
            backend = new BackendServer(0);
            backend.start();
        }
        return backend;
    }

    /**
     * The media store's audio tables as RingtoneManager reads them: a row a ringtone, each column
     * answered by its name (a quoted column is the table's own uri, as SQLite would return it).
     */
    public static class RingtoneStore extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            String[] columns = projection != null ? projection : new String[]{"_id", "title"};
            MatrixCursor cursor = new MatrixCursor(columns);
            String last = uri.getLastPathSegment();
            boolean oneRow = last != null && last.matches("\\d+");
            Uri table = oneRow ? Uri.parse(uri.toString().substring(0, uri.toString().lastIndexOf('/'))) : uri;
            if (!table.equals(MediaStore.Audio.Media.INTERNAL_CONTENT_URI)) {
                return cursor;
            }
            for (int i = 0; i < RINGTONES.length; i++) {
                if (oneRow && Long.parseLong(last) != i + 1) {
                    continue;
                }
                Object[] row = new Object[columns.length];
                for (int c = 0; c < columns.length; c++) {
                    String column = columns[c];
                    row[c] = column.equals("_id") ? (Object) (long) (i + 1)
                            : column.startsWith("\"") ? column.replace("\"", "")
                            : RINGTONES[i];
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "audio/ogg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
