package io.solnenor.music;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import es.dmoral.prefs.Prefs;

import io.solnenor.music.event.FavMenuVisibilityEvent;
import io.solnenor.music.event.FavToggleEvent;
import io.solnenor.music.model.MusicProvider;
import io.solnenor.music.model.MusicProviderSource;
import io.solnenor.music.utils.LogHelper;
import io.solnenor.music.utils.MediaIDHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves the music catalog to the browsing screens, announces with CACHE_READY once it is
 * loaded, and plays the songs its media session is asked for, one list at a time.
 */
public class MusicService extends MediaBrowserServiceCompat {

    private static final String TAG = LogHelper.makeLogTag(MusicService.class);

    public static final String ACTION_CMD = "io.solnenor.music.ACTION_CMD";
    public static final String CMD_NAME = "CMD_NAME";
    public static final String CMD_PAUSE = "CMD_PAUSE";
    public static final String CACHE_READY = "io.solnenor.music.CACHE_READY";
    private static final String MEDIA_ID_ROOT = "__ROOT__";

    private MusicProvider mMusicProvider;
    private MediaSessionCompat mSession;
    private MediaPlayer mMediaPlayer;
    /** The list the current song was played from, and the current song's place in it. */
    private List<MediaMetadataCompat> mQueue = new ArrayList<>();
    private int mCurrentIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        mMusicProvider = new MusicProvider(this);
        mSession = new MediaSessionCompat(this, "MusicService");
        mSession.setCallback(new MediaSessionCallback());
        setSessionToken(mSession.getSessionToken());
        EventBus.getDefault().register(this);
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                if (mCurrentIndex + 1 < mQueue.size()) {
                    mCurrentIndex++;
                    play();
                } else {
                    setState(PlaybackStateCompat.STATE_STOPPED);
                }
            }
        });
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        if (startIntent != null && ACTION_CMD.equals(startIntent.getAction())
                && CMD_PAUSE.equals(startIntent.getStringExtra(CMD_NAME))) {
            pause();
        }
        mMusicProvider.retrieveMediaAsync(new MusicProvider.Callback() {
            @Override
            public void onMusicCatalogReady(boolean success) {
                sendBroadcast(new Intent(CACHE_READY));
            }
        });
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        mMediaPlayer.release();
        mSession.release();
        super.onDestroy();
    }

    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, Bundle rootHints) {
        return new BrowserRoot(MEDIA_ID_ROOT, null);
    }

    @Override
    public void onLoadChildren(@NonNull final String parentMediaId,
            @NonNull final Result<List<MediaItem>> result) {
        result.detach();
        mMusicProvider.retrieveMediaAsync(new MusicProvider.Callback() {
            @Override
            public void onMusicCatalogReady(boolean success) {
                result.sendResult(mMusicProvider.getChildren(parentMediaId, getResources()));
            }
        });
    }

    /** The songs of the list that mediaId was browsed from, e.g. "__BY_ARTIST__/Name|12". */
    private Iterable<MediaMetadataCompat> getQueue(String mediaId) {
        String[] hierarchy = MediaIDHelper.getHierarchy(mediaId);
        String name = hierarchy.length > 1 ? hierarchy[1] : null;
        switch (hierarchy[0]) {
            case "__BY_ARTIST__":
                return mMusicProvider.searchMusicByArtist(name);
            case "__BY_ALBUM__":
                return mMusicProvider.searchMusicByAlbum(name);
            case "__BY_FOLDER__":
                return mMusicProvider.searchMusicByFolder(name);
            case "__BY_PLAYLIST__":
                return mMusicProvider.searchMusicByPlaylist(name);
            case "__BY_FAV__":
                return mMusicProvider.searchMusicByFav();
            case "__BY_GENRE__":
                return mMusicProvider.getMusicsByGenre(name);
            default:
                return mMusicProvider.getAllMusics();
        }
    }

    private void play() {
        MediaMetadataCompat track = mQueue.get(mCurrentIndex);
        try {
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(
                    track.getString(MusicProviderSource.CUSTOM_METADATA_TRACK_SOURCE));
            mMediaPlayer.prepare();
        } catch (IOException e) {
            LogHelper.w(TAG, "Cannot play ", track.getDescription().getMediaId(), ": ", e);
            return;
        }
        mMediaPlayer.start();
        mSession.setActive(true);
        mSession.setMetadata(track);
        setState(PlaybackStateCompat.STATE_PLAYING);
        postFavMenuVisibility();
    }

    /** Flips the current song's favourite mark. */
    @Subscribe
    public void onFavToggleEvent(FavToggleEvent event) {
        if (!mQueue.isEmpty()) {
            String musicId = mQueue.get(mCurrentIndex).getDescription().getMediaId();
            mMusicProvider.setFavorite(musicId, !mMusicProvider.isFavorite(musicId));
            postFavMenuVisibility();
        }
    }

    private void postFavMenuVisibility() {
        EventBus.getDefault().postSticky(new FavMenuVisibilityEvent(true, mMusicProvider
                .isFavorite(mQueue.get(mCurrentIndex).getDescription().getMediaId())));
    }

    private void pause() {
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            setState(PlaybackStateCompat.STATE_PAUSED);
        }
    }

    private void setState(int state) {
        mSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID)
                .setState(state, mMediaPlayer.getCurrentPosition(), 1.0f)
                .build());
    }

    private final class MediaSessionCallback extends MediaSessionCompat.Callback {

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            mQueue = new ArrayList<>();
            for (MediaMetadataCompat track : getQueue(mediaId)) {
                mQueue.add(track);
            }
            String musicId = MediaIDHelper.extractMusicIDFromMediaID(mediaId);
            for (mCurrentIndex = 0; mCurrentIndex < mQueue.size(); mCurrentIndex++) {
                if (mQueue.get(mCurrentIndex).getDescription().getMediaId().equals(musicId)) {
                    break;
                }
            }
            if (mCurrentIndex == mQueue.size()) {
                return;
            }
            // A playlist played from becomes the current playlist that the next start opens.
            String[] hierarchy = MediaIDHelper.getHierarchy(mediaId);
            Prefs.with(MusicService.this).write("PREFS_CURRENT_PLAYLIST",
                    "__BY_PLAYLIST__".equals(hierarchy[0]) ? hierarchy[1] : "");
            play();
        }

        @Override
        public void onPlay() {
            if (!mQueue.isEmpty() && !mMediaPlayer.isPlaying()) {
                mMediaPlayer.start();
                setState(PlaybackStateCompat.STATE_PLAYING);
            }
        }

        @Override
        public void onPause() {
            pause();
        }
    }
}
