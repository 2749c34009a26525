package cn.obtara.cunjin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.UpdateServer;

/**
 * Starts the app here: the update server stand-in serves target/updates (the update 1.4.0 and its
 * latest.json, made by the build), and MainActivity launches under Robolectric as Android would.
 * Prints the update offer that its launch check shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        UpdateServer server = UpdateServer.start(new File("target/updates"));
        try {
            MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
            System.out.println("Started " + app.getLocalClassName() + ", version "
                    + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName);
            for (int i = 0; i < 1000 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println(offer == null ? "No update offered."
                    : shadowOf(offer).getTitle() + "\n" + shadowOf(offer).getMessage());
        } finally {
            server.stop();
        }
    }
}
