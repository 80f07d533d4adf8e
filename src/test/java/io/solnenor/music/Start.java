/*
 * Launches the app once through AppHost and prints what it shows. It fills the MediaStore, grants
 * storage access unless refused, binds MusicService and creates the splash. It then either answers
 * the splash's request with a refusal, or follows the splash to its next screen and prints that
 * screen's rows.
 */
package io.solnenor.music;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import io.solnenor.music.ui.SplashActivity;

import java.io.FileReader;
import java.io.Reader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts the app as Android starts it, with Robolectric as the host, and prints each screen.
 * Not a test: run it with mvn -q test -Dtest=Start [-Dcsv=songs.csv] [-Dpermission=refused].
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // The csv property picks the song list, stubs/songs.csv by default; the reader is closed
        // once the MediaStore is filled.
        try (Reader csv = new FileReader(System.getProperty("csv", "stubs/songs.csv"))) {
            AppHost.fillMediaStore(csv);
        }
        boolean refused = "refused".equals(System.getProperty("permission"));
        if (!refused) {
            // Granted before the splash is built, so it finds access already given instead of
            // asking.
            shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        // Bound before the splash exists, so a bindService from the app is answered with the
        // service's binder.
        AppHost.bindMusicService();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        if (refused) {
            ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
            // Answers the splash's own pending request with a denial, as if the user refused the
            // dialog.
            splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_DENIED});
            System.out.println("Storage permission refused; splash finished: " + splash.isFinishing());
            return;
        }
        Activity next = AppHost.nextActivity();
        System.out.println("Splash: " + ((TextView) splash.findViewById(R.id.splash_text2)).getText());
        System.out.println("== " + next.getClass().getSimpleName() + ": " + next.getTitle());
        for (View row : AppHost.rows(next)) {
            System.out.println("  " + AppHost.text(row));
        }
    }
}
