/*
 * Splash screen that asks for storage read permission where the platform needs it, then scans for
 * new media, registers for the cache-ready broadcast and alternates the splash text. When the scan
 * completes it starts the music service with a pause command, and if songs were added it stops the
 * text loop and shows their count. The broadcast receiver then opens the next screen after a short
 * delay and finishes; which screen depends on whether a current playlist name is saved. The
 * receiver flag keeps registration and unregistration to once each.
 */
package io.solnenor.music.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.hanks.htextview.HTextView;

import es.dmoral.prefs.Prefs;

import io.solnenor.music.MusicService;
import io.solnenor.music.R;
import io.solnenor.music.model.MediaScanner;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SplashActivity extends AppCompatActivity {

    /**
     * Request code matched in onRequestPermissionsResult to recognise this activity's own
     * permission request.
     */
    private static final int REQUEST_PERMISSION = 11123;
    private final IntentFilter mCacheReadyIntentFilter = new IntentFilter(
            MusicService.CACHE_READY);
    private final CacheStateReceiver mCacheReadyReceiver = new CacheStateReceiver();
    private HTextView textView;
    private boolean mMusicCacheReceiverRegistered;
    /**
     * Written from the scan listener and read by the text loop, so it is volatile to make the
     * change visible across threads.
     */
    private volatile boolean stopUpdateTextView = false;

    private void registerCacheReadyReceiver() {
        if (!mMusicCacheReceiverRegistered ) {
            // Registered on the application context, so it must also be unregistered there, as
            // unregisterCacheReadyReceiver does.
            getApplicationContext().registerReceiver(mCacheReadyReceiver, mCacheReadyIntentFilter);
            mMusicCacheReceiverRegistered = true;
        }
    }

    private void unregisterCacheReadyReceiver() {
        // The flag is cleared, so a second call does not try to unregister again.
        if (mMusicCacheReceiverRegistered) {
            getApplicationContext().unregisterReceiver(mCacheReadyReceiver);
            mMusicCacheReceiverRegistered = false;
        }
    }

    @Override
    protected void onDestroy() {
        // A splash left before the cache is ready opens no screen later.
        unregisterCacheReadyReceiver();
        super.onDestroy();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Without permission, setup waits for onRequestPermissionsResult, which starts the scan,
        // the receiver and the text but not the image animation.
        if (haveAllRequiredPermissions()) {
            scanForNewMedia();
            registerCacheReadyReceiver();
            textView = findViewById(R.id.splash_text2);

            View view = findViewById(R.id.splash_image);
            if (view != null) {
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate);
                view.startAnimation(animation);
            }
            animateText();
        }
    }

    /**
     * Swaps the text after 100 ms and then every 2500 ms until the activity is destroyed or
     * finishing, or a song count has been shown.
     */
    private void animateText() {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isDestroyed() && !isFinishing() && !stopUpdateTextView) {
                    if (textView != null) {
                        // Anything other than "Loading", including the layout's starting text, is
                        // replaced by "Loading", so the two texts alternate.
                        if (!textView.getText().toString().equals("Loading")) {
                            textView.animateText("Loading");
                        } else {
                            textView.animateText("Yooz Music");
                        }
                    }
                    // The runnable reposts itself only while the checks above pass, so the loop
                    // ends on its own once any of them fails.
                    handler.postDelayed(this, 2500);
                }
            }
        }, 100);

    }

    private boolean haveAllRequiredPermissions() {
        boolean granted = true;
        // Before Android M permissions are granted at install, so the method returns true there
        // without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            granted = false;
            // The answer arrives asynchronously in onRequestPermissionsResult, so this call
            // returns false at once.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
            .READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION);
        }
        return granted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION) {
            // An empty result array, which happens when the request is interrupted, counts as a
            // refusal and finishes the splash.
            if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                // Permission granted.
                scanForNewMedia();
                registerCacheReadyReceiver();
                textView = findViewById(R.id.splash_text2);
                animateText();
            }    else
            {
                // User refused to grant permission.
                finish();
            }
        }
    }

    /**
     * Sends the pause command, so the service starts without beginning playback.
     */
    private void startMusicService() {
        Intent i = new Intent(SplashActivity.this, MusicService.class);

        i.setAction(MusicService.ACTION_CMD);
        i.putExtra(MusicService.CMD_NAME, MusicService.CMD_PAUSE);

        startService(i);
    }

    /**
     * The delay is counted in units of 200 ms; the receiver passes 1, giving a 200 ms wait before
     * the next screen.
     */
    private void goToNextActivityWithDelay(int delay) {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent fullScreenIntent = new Intent(SplashActivity.this, getPreferredStartActivity());
                startActivity(fullScreenIntent);

                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
            }
        }, delay * 200);
        // Unregistering here, before the delay runs, means a second cache-ready broadcast cannot
        // schedule another start.
        unregisterCacheReadyReceiver();
    }

    /**
     * An empty saved playlist name, which is also the default, opens AllActivity; any other name
     * opens CurrentPlayListActivity.
     */
    private Class<? extends MusicPlayerActivity> getPreferredStartActivity() {
        String playlistName = Prefs.with(getBaseContext()).read(
                "PREFS_CURRENT_PLAYLIST",
                "");
        if (playlistName.isEmpty()) {
            return AllActivity.class;
        }
        else {
            return CurrentPlayListActivity.class;
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    public class CacheStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            goToNextActivityWithDelay(1);
        }
    }

    /**
     * The scan is posted 100 ms later on this thread's handler; the service is started on
     * completion whether or not songs were added.
     */
    private void scanForNewMedia() {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MediaScanner scanner = new MediaScanner(getBaseContext());
                scanner.scanForNewMedia(new MediaScanner.ScanListener() {
                    @Override
                    public void onCompleted(int songAdded) {
                        // With songs added the text loop is stopped first, so it cannot overwrite
                        // the count, e.g. "3 songs added".
                        if (songAdded > 0) {
                            stopUpdateTextView = true;
                            alertMediaAdded(songAdded + " songs");
                        }
                        startMusicService();
                    }
                });

            }
        }, 100);
    }

    /**
     * Posts to the UI thread, so the text is changed there whichever thread the scan listener
     * calls from.
     */
    private void alertMediaAdded(final String info) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (textView != null) {
                    textView.animateText(info + " added");
                }

            }
        });
    }
}
