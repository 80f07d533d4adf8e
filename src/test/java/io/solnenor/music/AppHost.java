package io.solnenor.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import io.solnenor.music.model.MediaScanner;
import io.solnenor.music.stubs.MediaStoreProvider;
import io.solnenor.music.ui.MusicPlayerActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The parts of an Android device that Robolectric lacks, for the start class and the tests: the
 * MediaStore filled from a CSV, the bound MusicService, and the started services and activities
 * followed as the system would.
 */
public final class AppHost {

    public static final String CSV_HEADER =
            "_id,title,artist,album,album_id,album_art,genre,_data,duration,track";

    public static MusicService service;
    /** The last start that MusicService received. */
    public static Intent lastServiceStart;

    private AppHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Registers the MediaStore stand-in and fills it with the CSV's songs (header first). */
    public static void fillMediaStore(Reader csv) throws IOException {
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
        BufferedReader reader = new BufferedReader(csv);
        reader.readLine();
        for (String line; (line = reader.readLine()) != null; ) {
            if (!line.trim().isEmpty()) {
                addSong(line.split(",", -1));
            }
        }
    }

    /** One CSV row, in the order of CSV_HEADER. */
    public static void addSong(String... f) {
        ContentValues song = new ContentValues();
        song.put(MediaStore.Audio.Media._ID, f[0]);
        song.put(MediaStore.Audio.Media.TITLE, f[1]);
        song.put(MediaStore.Audio.Media.ARTIST, f[2]);
        song.put(MediaStore.Audio.Media.ALBUM, f[3]);
        song.put(MediaStore.Audio.Media.ALBUM_ID, f[4]);
        song.put(MediaStore.Audio.Media.DATA, f[7]);
        song.put(MediaStore.Audio.Media.DISPLAY_NAME, f[7].substring(f[7].lastIndexOf('/') + 1));
        song.put(MediaStore.Audio.Media.DURATION, f[8]);
        song.put(MediaStore.Audio.Media.TRACK, f[9]);
        song.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        app().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
        ContentValues album = new ContentValues();
        album.put(MediaStore.Audio.Albums._ID, f[4]);
        album.put(MediaStore.Audio.Albums.ALBUM_ART, f[5]);
        app().getContentResolver().insert(
                MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, album);
        if (!f[6].isEmpty()) {
            ContentValues genre = new ContentValues();
            genre.put(MediaStore.Audio.Genres.NAME, f[6]);
            app().getContentResolver().insert(
                    MediaStore.Audio.Genres.getContentUriForAudioId("external",
                            Integer.parseInt(f[0])), genre);
        }
    }

    /** Creates MusicService and answers bindService with its binder, as the system would. */
    public static MusicService bindMusicService() {
        service = Robolectric.setupService(MusicService.class);
        lastServiceStart = null;
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), MusicService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        return service;
    }

    /** Runs the main looper for the given time, letting background threads work meanwhile. */
    public static void idle(long millis) {
        long end = SystemClock.uptimeMillis() + millis;
        idleUntil(() -> SystemClock.uptimeMillis() >= end);
    }

    /**
     * Runs the main looper, and background threads meanwhile, until done holds or twenty seconds
     * have passed; each service start is delivered to MusicService as the system would.
     */
    public static boolean idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
                // Robolectric records each bindService as a start too.
                if (!MediaBrowserServiceCompat.SERVICE_INTERFACE.equals(intent.getAction())) {
                    lastServiceStart = intent;
                    service.onStartCommand(intent, 0, 1);
                }
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return true;
    }

    /** Runs the app's MediaScanner over the MediaStore; returns the number of songs it added. */
    public static int scan() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        int[] added = new int[1];
        new MediaScanner(app()).scanForNewMedia(newSongs -> {
            added[0] = newSongs;
            done.countDown();
        });
        done.await(20, TimeUnit.SECONDS);
        return added[0];
    }

    /** Starts MusicService as the splash does and waits for its catalog to be loaded. */
    public static void loadCatalog() {
        app().startService(new Intent(app(), MusicService.class));
        idleUntil(() -> shadowOf(app()).getBroadcastIntents().stream()
                .anyMatch(i -> MusicService.CACHE_READY.equals(i.getAction())));
    }

    /** Runs the app until it starts an activity; returns that activity created and resumed. */
    public static Activity nextActivity() throws ClassNotFoundException {
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return show(Class.forName(next[0].getComponent().getClassName())
                .asSubclass(Activity.class), next[0]);
    }

    /** Creates, starts and resumes the activity and lets it load its list. */
    public static <T extends Activity> T show(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle(500);
        return activity;
    }

    /** The rows of the activity's list as the list draws them, one view per item. */
    public static List<View> rows(Activity activity) {
        ListView list = (ListView) ((MusicPlayerActivity) activity).getBrowseFragment().getView();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    /** Taps the row at position, as the user does, and lets the app answer. */
    public static void click(Activity activity, int position) {
        ListView list = (ListView) ((MusicPlayerActivity) activity).getBrowseFragment().getView();
        list.performItemClick(rows(activity).get(position), position, position);
        idle(500);
    }

    /** "title | subtitle" of a row. */
    public static String text(View row) {
        return ((TextView) row.findViewById(R.id.title)).getText() + " | "
                + ((TextView) row.findViewById(R.id.description)).getText();
    }
}
