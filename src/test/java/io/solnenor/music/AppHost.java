package io.solnenor.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import io.solnenor.music.model.MediaScanner;
import io.solnenor.music.stubs.MediaStoreProvider;
import io.solnenor.music.ui.MusicPlayerActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

/**
 * The parts of an Android device that Robolectric lacks, for the start class and the tests: the
 * MediaStore filled from a CSV, the bound MusicService, and the started services and activities
 * followed as the system would.
 */
public final class AppHost {

    /**
     * Every media file reports this duration, so advancing the main looper by it reaches the end
     * of a song.
     */
    public static final int SONG_MILLIS = 60000;

    public static MusicService service;
    /** The last start that MusicService received. */
    public static Intent lastServiceStart;
    /**
     * Activities opened through show(). publishMetadata feeds each of their controllers, and every
     * bind clears the list.
     */
    private static final List<Activity> activities = new ArrayList<>();
    /**
     * This stays null until the session sets metadata, and publishMetadata does nothing while it
     * is null.
     */
    private static MediaMetadata metadata;

    private AppHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Registers the MediaStore stand-in and fills it with the CSV's songs (header first). */
    public static void fillMediaStore(Reader csv) throws IOException {
        // "media" is the MediaStore authority, so the resolver's MediaStore URIs reach the stub
        // provider.
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
        BufferedReader reader = new BufferedReader(csv);
        // Skips the header row. An empty reader leaves the store empty.
        reader.readLine();
        for (String line; (line = reader.readLine()) != null; ) {
            if (!line.trim().isEmpty()) {
                // The -1 limit keeps trailing empty fields. "1,T,A,B,5,,,/m/x.mp3,1000," gives ten
                // fields, but only nine without it, and f[9] would then throw.
                addSong(line.split(",", -1));
            }
        }
    }

    /** One CSV row: _id,title,artist,album,album_id,album_art,genre,_data,duration,track. */
    public static void addSong(String... f) {
        // A row needs all ten fields, or indexing throws ArrayIndexOutOfBoundsException.
        ContentValues song = new ContentValues();
        song.put(MediaStore.Audio.Media._ID, f[0]);
        song.put(MediaStore.Audio.Media.TITLE, f[1]);
        song.put(MediaStore.Audio.Media.ARTIST, f[2]);
        song.put(MediaStore.Audio.Media.ALBUM, f[3]);
        song.put(MediaStore.Audio.Media.ALBUM_ID, f[4]);
        song.put(MediaStore.Audio.Media.DATA, f[7]);
        // This is the file name after the last '/'. "/sdcard/Music/Sunrise/a.mp3" gives "a.mp3",
        // and a path with no '/' is kept whole.
        song.put(MediaStore.Audio.Media.DISPLAY_NAME, f[7].substring(f[7].lastIndexOf('/') + 1));
        song.put(MediaStore.Audio.Media.DURATION, f[8]);
        song.put(MediaStore.Audio.Media.TRACK, f[9]);
        song.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        app().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
        // Each song line inserts an album row, so songs sharing album_id insert the same album
        // again.
        ContentValues album = new ContentValues();
        album.put(MediaStore.Audio.Albums._ID, f[4]);
        album.put(MediaStore.Audio.Albums.ALBUM_ART, f[5]);
        app().getContentResolver().insert(
                MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, album);
        // An empty genre column adds no genre row. Otherwise _id must be numeric, or parseInt
        // throws NumberFormatException.
        if (!f[6].isEmpty()) {
            ContentValues genre = new ContentValues();
            genre.put(MediaStore.Audio.Genres.NAME, f[6]);
            app().getContentResolver().insert(
                    MediaStore.Audio.Genres.getContentUriForAudioId("external",
                            Integer.parseInt(f[0])), genre);
        }
    }

    /**
     * Creates MusicService and answers bindService with its binder, as the system would; each
     * media file plays for SONG_MILLIS, and the session's transport controls reach it.
     */
    public static MusicService bindMusicService() throws ReflectiveOperationException {
        // Each run is a new process: no subscriber or sticky event of an earlier run is left.
        Field events = EventBus.class.getDeclaredField("defaultInstance");
        // With defaultInstance null, EventBus.getDefault() builds a new bus on its next call.
        events.setAccessible(true);
        events.set(null, null);
        // The second argument is a zero preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(SONG_MILLIS, 0));
        service = Robolectric.setupService(MusicService.class);
        // These statics outlive a test, so every bind resets them.
        lastServiceStart = null;
        activities.clear();
        metadata = null;
        // A bind to MusicService receives the service's MediaBrowser binder.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), MusicService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        // This must come after setupService, because it reads the session the service created.
        routeTransportControls();
        return service;
    }

    /**
     * Stands in for the media session service, which Robolectric leaves empty: the metadata the
     * session sets reaches the shown activities' controllers, and each controller call
     * X(packageName, args...) reaches the session's callback stub as onX(packageName, pid, uid,
     * args...).
     */
    private static void routeTransportControls() throws ReflectiveOperationException {
        // The private field is looked up by name. A rename fails here at run time.
        Field sessionField = MusicService.class.getDeclaredField("mSession");
        sessionField.setAccessible(true);
        MediaSession session = (MediaSession)
                ((MediaSessionCompat) sessionField.get(service)).getMediaSession();
        // Calls from the framework's session callback stub reach the MediaSessionCompat callback.
        Field stubField = MediaSession.class.getDeclaredField("mCbStub");
        stubField.setAccessible(true);
        Object stub = stubField.get(session);
        // Every ISession call still reaches the real binder. setMetadata is published to the
        // activities first.
        wrap(session, MediaSession.class, "android.media.session.ISession", (target, m, args) -> {
            if (m.getName().equals("setMetadata")) {
                metadata = (MediaMetadata) args[0];
                publishMetadata();
            }
            return m.invoke(target, args);
        });
        wrap(session.getSessionToken(), MediaSession.Token.class,
                "android.media.session.ISessionController", (target, method, args) -> {
                    // For example, "play" becomes "onPlay" and "playFromMediaId" becomes
                    // "onPlayFromMediaId".
                    String name = "on" + Character.toUpperCase(method.getName().charAt(0))
                            + method.getName().substring(1);
                    for (Method on : stub.getClass().getMethods()) {
                        // The stub method takes pid and uid after the package name. play(pkg)
                        // becomes onPlay(pkg, pid, uid), so it has two more parameters.
                        if (on.getName().equals(name) && args != null
                                && on.getParameterCount() == args.length + 2) {
                            Object[] call = new Object[args.length + 2];
                            call[0] = args[0];
                            call[1] = Process.myPid();
                            call[2] = Process.myUid();
                            // Arguments after the package name move up two places, to index 3
                            // onward.
                            System.arraycopy(args, 1, call, 3, args.length - 1);
                            return on.invoke(stub, call);
                        }
                    }
                    // Calls with no matching stub method, or with no arguments, go to the real
                    // binder.
                    return method.invoke(target, args);
                });
    }

    /** Hands the session's metadata to the controllers, as the media session service does. */
    private static void publishMetadata() {
        // Called on setMetadata and from show(), so an activity shown later still gets the current
        // metadata.
        for (Activity activity : activities) {
            MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
            // The controller is null for an activity that has not connected yet.
            if (controller != null && metadata != null) {
                ShadowMediaController shadow =
                        shadowOf((MediaController) controller.getMediaController());
                shadow.setMetadata(metadata);
                // setMetadata changes what getMetadata returns. Only this call runs the registered
                // callbacks.
                shadow.executeOnMetadataChanged(metadata);
            }
        }
    }

    /**
     * Like InvocationHandler, but it is handed the replaced binder so it can forward calls.
     */
    private interface Handler {
        Object invoke(Object target, Method method, Object[] args) throws Exception;
    }

    /** Puts a proxy of the given binder interface in owner's field mBinder. */
    private static void wrap(Object owner, Class<?> cls, String type, Handler handler)
            throws ReflectiveOperationException {
        Field field = cls.getDeclaredField("mBinder");
        field.setAccessible(true);
        // The original binder is read before the field is replaced. The proxy forwards to it.
        Object target = field.get(owner);
        Class<?> binderType = Class.forName(type);
        field.set(owner, Proxy.newProxyInstance(binderType.getClassLoader(),
                new Class<?>[]{binderType}, (proxy, method, args) ->
                        handler.invoke(target, method, args)));
    }

    /** Runs the main looper for the given time, letting background threads work meanwhile. */
    public static void idle(long millis) {
        // This is the virtual clock that idleFor advances. idle(500) runs about ten 50 ms steps.
        long end = SystemClock.uptimeMillis() + millis;
        idleUntil(() -> SystemClock.uptimeMillis() >= end);
    }

    /**
     * Runs the main looper, and background threads meanwhile, until done holds or twenty seconds
     * have passed; each service start is delivered to MusicService as the system would.
     */
    public static boolean idleUntil(BooleanSupplier done) {
        // The limit is wall-clock time, separate from the virtual clock. A condition that never
        // holds returns false after twenty seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Drains every start recorded since the last step.
            for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
                // Robolectric records each bindService as a start too.
                if (!MediaBrowserServiceCompat.SERVICE_INTERFACE.equals(intent.getAction())) {
                    lastServiceStart = intent;
                    // Every start is delivered with flags 0 and startId 1.
                    service.onStartCommand(intent, 0, 1);
                }
            }
            try {
                // idleFor moves only virtual time. The real sleep gives background threads time to
                // run.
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
        // The lambda writes its result through the array.
        int[] added = new int[1];
        new MediaScanner(app()).scanForNewMedia(newSongs -> {
            added[0] = newSongs;
            done.countDown();
        });
        // If the callback never comes, await gives up after 20 s and 0 is returned, as for no new
        // songs.
        done.await(20, TimeUnit.SECONDS);
        return added[0];
    }

    /** Starts MusicService as the splash does and waits for its catalog to be loaded. */
    public static void loadCatalog() {
        app().startService(new Intent(app(), MusicService.class));
        // Returns after twenty seconds even if the catalog never loads.
        idleUntil(AppHost::catalogReady);
    }

    /** Whether MusicService has broadcast that its catalog is loaded. */
    public static boolean catalogReady() {
        // The recorded broadcasts are kept for the whole run, so this stays true once sent.
        return shadowOf(app()).getBroadcastIntents().stream()
                .anyMatch(i -> MusicService.CACHE_READY.equals(i.getAction()));
    }

    /** Runs the app until it starts an activity; returns that activity created and resumed. */
    public static Activity nextActivity() throws ClassNotFoundException {
        Intent[] next = new Intent[1];
        // If no activity starts within the limit, next[0] stays null and the next line throws
        // NullPointerException.
        idleUntil(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return show(Class.forName(next[0].getComponent().getClassName())
                .asSubclass(Activity.class), next[0]);
    }

    /** Creates, starts and resumes the activity and lets it load its list. */
    public static <T extends Activity> T show(Class<T> cls, Intent intent) {
        // setup() creates, starts, resumes and shows the activity.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        activities.add(activity);
        idle(500);
        // A newly shown activity receives metadata the session already set.
        publishMetadata();
        return activity;
    }

    /** The item rows of the activity's list as the list draws them; the ad row is left out. */
    public static List<View> rows(Activity activity) {
        ListView list = (ListView) ((MusicPlayerActivity) activity).getBrowseFragment().getView();
        List<View> rows = new ArrayList<>();
        // Disabled positions, such as the ad row, are left out. Indexes in the result can differ
        // from adapter positions.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().isEnabled(i)) {
                // A null convertView makes a new view rather than returning one of the ListView's
                // children.
                rows.add(list.getAdapter().getView(i, null, list));
            }
        }
        return rows;
    }

    /** Taps the row at position, as the user does, and lets the app answer. */
    public static void click(Activity activity, int position) {
        ListView list = (ListView) ((MusicPlayerActivity) activity).getBrowseFragment().getView();
        // position indexes rows() and is passed as adapter position and id. They agree only while
        // no disabled row comes before it.
        list.performItemClick(rows(activity).get(position), position, position);
        idle(500);
    }

    /** "title | subtitle" of a row. */
    public static String text(View row) {
        // The row must hold TextViews with ids title and description.
        return ((TextView) row.findViewById(R.id.title)).getText() + " | "
                + ((TextView) row.findViewById(R.id.description)).getText();
    }
}
