/*
 * Drives MainActivity under Robolectric against the HTTPS UpdateServer, which serves a per-test
 * temporary folder, covering the launch check, checks by hand, the offer dialog, the download with
 * its hash, version and signer checks, the install-permission detour and the handoff to the
 * installer through UpdateApkProvider. Each test writes latest.json into that folder and launches,
 * then polls the main looper, because the app's network work runs on another thread and posts its
 * results back. The fields hold the APK bytes, their hash and the live activity controller, which
 * stop() tears down.
 */
package cn.obtara.cunjin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * serve() reads this file before every test, so if the build has not produced it, every test
     * fails in setup.
     */
    private static final File UPDATE = new File("target/updates/cunjin-1.4.0.apk");
    @Rule
    public TemporaryFolder served = new TemporaryFolder();
    private UpdateServer server;
    private byte[] apk;
    private String sha256;
    private ActivityController<MainActivity> app;
    private MainActivity activity;
    private PackageManager pm;

    @Before
    public void serve() throws Exception {
        apk = Files.readAllBytes(UPDATE.toPath());
        StringBuilder hex = new StringBuilder();
        // %02x gives lowercase hex, 32 bytes to 64 characters, the only form UpdatePolicy accepts
        // (UpdatePolicyTest rejects uppercase and 63 characters).
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) hex.append(String.format("%02x", b));
        sha256 = hex.toString();
        // Copied under the name cunjin-1.4.0.apk, which matches the file pattern UpdateServer
        // serves.
        Files.write(new File(served.getRoot(), UPDATE.getName()).toPath(), apk);
        server = UpdateServer.start(served.getRoot());
    }

    @After
    public void stop() {
        // app is null when a test never launched, or has already destroyed it and cleared the
        // field, so the controller is never torn down twice.
        if (app != null) app.pause().stop().destroy();
        server.stop();
    }

    /** latest.json as the stand-in serves it, for the update 1.4.0. */
    private void latest(int versionCode, String sha256, int minSdk) throws Exception {
        // versionName stays 1.4.0 and size is the real APK length, so only versionCode, hash and
        // minSdk vary; for example latest(13, …) is not newer than the installed 1.3.0 and gives
        // the up-to-date outcome.
        Files.write(new File(served.getRoot(), "latest.json").toPath(), String.format(Locale.ROOT,
                "{\"packageName\": \"cn.obtara.cunjin\", \"versionCode\": %d, \"versionName\": \"1.4.0\","
                        + " \"apkUrl\": \"https://app-updates.example/download/cunjin-1.4.0.apk\", \"sha256\": \"%s\","
                        + " \"size\": %d, \"minSdk\": %d, \"notes\": \"按月份查看收藏\"}",
                versionCode, sha256, apk.length, minSdk).getBytes(StandardCharsets.UTF_8));
    }

    private void launch() {
        // setup() runs create, start and resume, so the silent launch check is already under way
        // when launch returns.
        app = Robolectric.buildActivity(MainActivity.class).setup();
        activity = app.get();
        pm = activity.getPackageManager();
    }

    /** The installed app is signed by one signer and the downloaded file by another, or the same. */
    private void sign(String installed, String downloaded) {
        // Uses pm, which launch() sets, so sign must follow launch; it replaces the installed
        // package's signers.
        shadowOf(pm).getInternalMutablePackageInfo(UpdatePolicy.PACKAGE).signingInfo = signedBy(installed);
        PackageInfo file = pm.getPackageArchiveInfo(UPDATE.getPath(), 0);
        file.signingInfo = signedBy(downloaded);
        File apkFile = UpdateApkProvider.apkFile(activity);
        // Keyed by the path of update.part, where the tests expect the app to inspect the download
        // before it becomes update.apk; a signer mismatch here then ends the download as a
        // failure.
        shadowOf(pm).setPackageArchiveInfo(new File(apkFile.getParentFile(), "update.part").getPath(), file);
    }

    private static SigningInfo signedBy(String signer) {
        SigningInfo info = new SigningInfo();
        // Signature(String) reads hex, so signer names such as 0a01 must be even-length hex.
        shadowOf(info).setSignatures(new Signature[] {new Signature(signer)});
        return info;
    }

    /** Runs what the io thread posts to the main looper until the condition holds. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms, running posted work each round, and fails after 1000 rounds, about
        // ten seconds.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 1000);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for the io thread's next post, if any comes, and runs it. */
    private static void awaitPost() throws InterruptedException {
        // Sleeps only while nothing is queued, up to about ten seconds, then runs whatever
        // arrived; if nothing comes it returns without failing, which lets a test assert that a
        // paused or destroyed activity showed nothing.
        for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void launchOffered(String sha256, boolean installable) throws Exception {
        latest(14, sha256, 26);
        launch();
        sign("0a01", "0a01");
        // With false, the flow goes through the 允许安装寸金更新 dialog before the installer starts.
        shadowOf(pm).setCanRequestPackageInstalls(installable);
        until(shown("寸金有新版本"));
    }

    /**
     * MainActivity's content view is its one button, so child 0 of android.R.id.content is that
     * button.
     */
    private void tapOnce() {
        ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).performClick();
    }

    /** Taps 检查更新 as the user does, again while the app answers that a flow is still running. */
    private void tap() throws InterruptedException {
        // A tap may land before the previous flow has ended and be refused; repeating until the
        // 正在检查更新… toast shows confirms a new check began.
        until(() -> {
            tapOnce();
            return "正在检查更新…".equals(ShadowToast.getTextOfLatestToast());
        });
    }

    private void checkByHand(String outcome) throws InterruptedException {
        tap();
        // tap() has already seen 正在检查更新…, so a matching toast after it is this check's own
        // outcome.
        until(() -> outcome.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static BooleanSupplier shown(String title) {
        // The dialog must also be showing, because a dismissed offer stays the latest dialog.
        return () -> dialog() != null && dialog().isShowing() && title.equals(shadowOf(dialog()).getTitle().toString());
    }

    private static void click(int button) {
        dialog().getButton(button).performClick();
        // Runs what the click posted, so the next dialog or started activity is visible to the
        // caller.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Takes the offer that is showing and returns the message of the failure that ends the download. */
    private String failure() throws InterruptedException {
        until(shown("寸金有新版本"));
        click(AlertDialog.BUTTON_POSITIVE);
        until(shown("更新未完成"));
        return shadowOf(dialog()).getMessage().toString();
    }

    @Test
    public void providerServesOnlyTheUpdateApk() throws Exception {
        launch();
        File apkFile = UpdateApkProvider.apkFile(activity);
        apkFile.getParentFile().mkdirs();
        Files.write(apkFile.toPath(), apk);
        // Goes through the ContentResolver with the provider's authority, so the bytes come from
        // UpdateApkProvider.openFile.
        try (InputStream in = activity.getContentResolver().openInputStream(
                Uri.parse("content://cn.obtara.cunjin.updates/update.apk"))) {
            assertArrayEquals(apk, in.readAllBytes());
        }
        // Same authority with another file name: openFile's path check throws.
        assertThrows(FileNotFoundException.class, () -> activity.getContentResolver().openInputStream(
                Uri.parse("content://cn.obtara.cunjin.updates/other.apk")));
    }

    @Test
    public void launchOffersANewerVersion() throws Exception {
        latest(14, sha256, 26);
        launch();
        until(shown("寸金有新版本"));
        String message = shadowOf(dialog()).getMessage().toString();
        // 1.3.0 is the installed version and the notes follow a blank line; startsWith allows more
        // text after them.
        assertTrue(message, message.startsWith("当前版本 1.3.0 → 新版 1.4.0\n\n按月份查看收藏"));
        // The silent launch check shows no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void launchShowsNothingWhenUpToDateOrTheServerFails() throws Exception {
        latest(13, sha256, 26);
        launch();
        // The tap doubles as a wait, since it succeeds only after the launch check has ended, so a
        // silent check that toasted would be caught by the next assertion.
        tap();
        assertFalse(ShadowToast.showedToast("已经是最新版本（1.3.0）"));
        app.pause().stop().destroy();
        // Without latest.json the server answers 404, which stands for a failing server.
        new File(served.getRoot(), "latest.json").delete();
        launch();
        tap();
        assertFalse(ShadowToast.showedToast("检查更新未完成，请联网后重试"));
        assertNull(dialog());
    }

    @Test
    public void checkByHandTellsTheOutcome() throws Exception {
        launch();
        // Written after launch, so the launch check found no file; checkByHand's tap also waits
        // for that check to end.
        latest(13, sha256, 26);
        checkByHand("已经是最新版本（1.3.0）");
        latest(14, sha256, 36);
        // With minSdk 36 the test expects the needs-newer-Android message instead of an offer.
        checkByHand("新版需要更高版本的安卓系统，当前版本仍可使用");
        // A malformed hash, an empty object and a missing file all give the same retry message.
        latest(14, "not a hash", 26);
        checkByHand("检查更新未完成，请联网后重试");
        Files.write(new File(served.getRoot(), "latest.json").toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        checkByHand("检查更新未完成，请联网后重试");
        new File(served.getRoot(), "latest.json").delete();
        checkByHand("检查更新未完成，请联网后重试");
        // None of these outcomes opens a dialog.
        assertNull(dialog());
    }

    @Test
    public void offerHoldsTheFlowUntilDeclined() throws Exception {
        latest(14, sha256, 26);
        launch();
        until(shown("寸金有新版本"));
        AlertDialog offer = dialog();
        // While the offer shows, a tap is refused with 更新流程正在进行中, so the offer holds the flow
        // until it is answered.
        tapOnce();
        assertEquals("更新流程正在进行中", ShadowToast.getTextOfLatestToast());
        click(AlertDialog.BUTTON_NEGATIVE);
        tap();
        // The new offer must be a different dialog object from the declined one, proving a fresh
        // check ran.
        until(() -> dialog() != offer && shown("寸金有新版本").getAsBoolean());
        // Cancelling must also end the flow, or the final tap would time out.
        dialog().cancel();
        tap();
    }

    @Test
    public void downloadHandsTheVerifiedApkToTheInstaller() throws Exception {
        launchOffered(sha256, true);
        click(AlertDialog.BUTTON_POSITIVE);
        // The positive button replaces the offer with a download dialog titled with the new
        // version.
        assertEquals("下载寸金 1.4.0", shadowOf(dialog()).getTitle().toString());
        // Download and checks run off the main thread, so this polls until the installer intent
        // starts.
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://cn.obtara.cunjin.updates/update.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The read grant is what lets the installer open the provider's file.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The URI serves exactly the downloaded bytes, so update.apk now holds the verified file.
        try (InputStream in = activity.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(apk, in.readAllBytes());
        }
    }

    @Test
    public void failedDownloadsLeaveTheEarlierApkAlone() throws Exception {
        // Sixty-four zeros are well-formed hex, so the policy accepts them but the downloaded
        // file's hash does not match.
        launchOffered("0".repeat(64), true);
        File apkFile = UpdateApkProvider.apkFile(activity);
        apkFile.getParentFile().mkdirs();
        // A one-byte update.apk plays an earlier download; every failure below must leave it
        // untouched.
        Files.write(apkFile.toPath(), new byte[] {1});
        assertEquals("安装包校验未通过，请重新下载", failure());
        // The file served is still the 1.4.0 APK, so code 15 in latest.json disagrees with the
        // download and is reported as a mismatch.
        latest(15, sha256, 26);
        tap();
        assertEquals("安装包与寸金的版本或签名不匹配", failure());
        latest(14, sha256, 26);
        // Installed and downloaded signers differ, which gives the same mismatch message.
        sign("0a01", "0b02");
        tap();
        assertEquals("安装包与寸金的版本或签名不匹配", failure());
        // latest.json still offers 1.4.0, but its APK now returns 404, giving the connection
        // message.
        new File(served.getRoot(), UPDATE.getName()).delete();
        tap();
        assertEquals("服务器暂时无法连接", failure());
        // After all four failures the earlier file is intact, no update.part remains and no
        // installer has started.
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(apkFile.toPath()));
        assertFalse(new File(apkFile.getParentFile(), "update.part").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The failure dialog's positive button opens the download site's root page with a VIEW
        // intent.
        click(AlertDialog.BUTTON_POSITIVE);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://app-updates.example/", page.getDataString());
    }

    @Test
    public void cancelledDownloadStartsNoInstaller() throws Exception {
        launchOffered(sha256, true);
        // Only the offer's click runs, so 取消 comes before the download's result.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).runOneTask();
        // 取消 is the download dialog's negative button.
        click(AlertDialog.BUTTON_NEGATIVE);
        until(() -> ShadowToast.showedToast("已取消更新，可继续记录"));
        // The download may still finish afterwards, but it must not start the installer.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void installPermissionIsAskedForInSettings() throws Exception {
        launchOffered(sha256, false);
        // The first round returns from Settings without allowing installs, the second allows them;
        // the second needs tap() because the first flow has ended.
        for (int result : new int[] {Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            if (result == Activity.RESULT_OK) tap();
            until(shown("寸金有新版本"));
            click(AlertDialog.BUTTON_POSITIVE);
            until(shown("允许安装寸金更新"));
            click(AlertDialog.BUTTON_POSITIVE);
            Intent settings = shadowOf(activity).getNextStartedActivity();
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
            assertEquals("package:cn.obtara.cunjin", settings.getDataString());
            // The permission is set before the result arrives, since the app is expected to read
            // it again on return.
            shadowOf(pm).setCanRequestPackageInstalls(result == Activity.RESULT_OK);
            shadowOf(activity).receiveResult(settings, result, null);
        }
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The cancelled round toasts 未授权安装…, and the allowed round reaches the installer.
        assertTrue(ShadowToast.showedToast("未授权安装，收藏可以继续使用"));
        assertEquals("content://cn.obtara.cunjin.updates/update.apk",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // A last round declines the permission dialog; the final tap proves that this also ended
        // the flow.
        shadowOf(pm).setCanRequestPackageInstalls(false);
        tap();
        until(shown("寸金有新版本"));
        click(AlertDialog.BUTTON_POSITIVE);
        until(shown("允许安装寸金更新"));
        click(AlertDialog.BUTTON_NEGATIVE);
        tap();
    }

    @Test
    public void resultsWaitWhilePausedAndStopOnceClosed() throws Exception {
        launch();
        // Ends the launch check's flow first, so the next tap starts a new check.
        checkByHand("检查更新未完成，请联网后重试");
        latest(14, sha256, 26);
        tap();
        // Paused just after the check starts; awaitPost runs whatever the io thread posts, and no
        // dialog may appear while paused.
        app.pause();
        awaitPost();
        assertNull(dialog());
        app.resume();
        // resume() must show the held offer at once, without polling.
        assertTrue(shown("寸金有新版本").getAsBoolean());
        click(AlertDialog.BUTTON_NEGATIVE);
        tap();
        // Destroyed while a check runs; whichever dialog is latest afterwards, it must not be
        // showing.
        app.pause().stop().destroy();
        awaitPost();
        assertFalse(dialog().isShowing());
        // Clearing app stops stop() from tearing down the destroyed controller again.
        app = null;
    }
}
