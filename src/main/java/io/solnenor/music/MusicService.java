package io.solnenor.music;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.session.MediaSessionCompat;

import io.solnenor.music.model.MusicProvider;
import io.solnenor.music.utils.LogHelper;

import java.util.List;

/**
 * Serves the music catalog to the browsing screens and announces with CACHE_READY once it is
 * loaded.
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

    @Override
    public void onCreate() {
        super.onCreate();
        mMusicProvider = new MusicProvider(this);
        mSession = new MediaSessionCompat(this, "MusicService");
        setSessionToken(mSession.getSessionToken());
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        if (startIntent != null && ACTION_CMD.equals(startIntent.getAction())) {
            LogHelper.d(TAG, "command ", startIntent.getStringExtra(CMD_NAME));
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
}
