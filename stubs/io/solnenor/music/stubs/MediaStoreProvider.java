// Stand-in for the device's MediaStore (authority "media"): an in-memory database that holds the
// rows inserted into it and answers the queries MediaScanner makes: audio media, albums and the
// genres of an audio id (content://media/external/audio/media/<id>/genres).
package io.solnenor.music.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.List;

public class MediaStoreProvider extends ContentProvider {

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, artist TEXT, title TEXT,"
                        + " _data TEXT, album TEXT, _display_name TEXT, duration INTEGER,"
                        + " track INTEGER, album_id INTEGER, is_music INTEGER)");
                db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, album_art TEXT)");
                db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY, audio_id INTEGER,"
                        + " name TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    /** external/audio/media, external/audio/albums or external/audio/media/ID/genres. */
    private static String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.size() > 4 ? "genres" : segments.get(2);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String table = table(uri);
        if ("genres".equals(table)) {
            selection = "audio_id = ?";
            selectionArgs = new String[]{uri.getPathSegments().get(3)};
        }
        return mDb.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        if ("genres".equals(table)) {
            values.put("audio_id", Long.parseLong(uri.getPathSegments().get(3)));
        }
        long id = mDb.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDb.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes no row and always reports 0, whereas the device MediaStore applies the values to
        // the matching rows.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every uri, while the device MediaStore reports a MIME type for its audio
        // uris.
        return null;
    }
}
