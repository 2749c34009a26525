/*
 * Checks a JSON version manifest on the update host, offers a newer build in a dialog, downloads
 * the APK, verifies it and hands it to the system installer. Network and file work runs on one
 * background executor, and results come back through deliver, which posts to the main thread and
 * holds the action until onResume while the activity is paused. The busy flag covers the whole
 * flow from check to install or failure, and the branches that end the flow clear it. The host
 * activity must forward onResume, onPause, onActivityResult and close at the matching lifecycle
 * points.
 */
package cn.obtara.cunjin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class UpdateManager {
    /**
     * Request code passed to startActivityForResult for the unknown-sources settings page and
     * matched again in onActivityResult.
     */
    private static final int INSTALL_PERMISSION = 41;
    private final Activity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so a manifest check and a download are queued one after the other; close
     * shuts it down.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final long installedCode;
    private final String installedName;
    /**
     * Volatile because the download loop on the executor thread reads it to stop early.
     */
    private volatile boolean closed = false;
    /**
     * resumed and deferred are only touched on the main thread; deferred holds at most one action,
     * so a second delivery while paused replaces the first.
     */
    private boolean resumed = false;
    private Runnable deferred;
    /**
     * True from the start of a check until the flow ends, so repeated check calls cannot start
     * overlapping downloads; main-thread only.
     */
    private boolean busy = false;
    /**
     * Set by the progress dialog's cancel button, by back-press cancel and by close; polled by the
     * download loop on the executor thread.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private ProgressDialog progress;
    private AlertDialog dialog;
    /**
     * Verified policy kept while the user is sent to grant install permission, so installVerified
     * can continue after onActivityResult.
     */
    private UpdatePolicy pendingInstall;

    public UpdateManager(Activity activity) {
        this.activity = activity;
        // The installed version is read once; if the app cannot look up its own package,
        // construction fails with an unchecked exception instead of leaving the final fields
        // unset.
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            installedCode = code(info);
            installedName = info.versionName;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static long code(PackageInfo info) {
        // From API 28 the long version code is used; older devices only expose the int
        // versionCode.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Moves the action to the main thread, drops it if the manager is closed or the activity is
     * finishing or destroyed, and parks it in deferred while paused so no dialog or toast is shown
     * over a background activity.
     */
    private void deliver(Runnable action) {
        main.post(() -> {
            if (closed || activity.isFinishing() || activity.isDestroyed()) return;
            if (resumed) action.run();
            else deferred = action;
        });
    }

    public void onResume() {
        resumed = true;
        // deferred is cleared before the action runs, so an action that defers again is not lost
        // or run twice.
        Runnable pending = deferred;
        if (pending != null) {
            deferred = null;
            pending.run();
        }
    }

    public void onPause() {
        resumed = false;
    }

    /**
     * The cancelled flag and shutdownNow both stop a running download, the parked action is
     * dropped, and open dialogs are dismissed; later check calls return immediately.
     */
    public void close() {
        closed = true;
        cancelled.set(true);
        io.shutdownNow();
        deferred = null;
        if (dialog != null) dialog.dismiss();
        if (progress != null) progress.dismiss();
    }

    private void toast(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Redirects are not followed, so a redirect status counts as failure; getResponseCode sends
     * the request here, and any status other than 200 disconnects and throws before the caller
     * reads the body.
     */
    private HttpURLConnection connection(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(15000);
        connection.setUseCaches(false);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("User-Agent", "Cunjin/" + installedName);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("服务器暂时无法连接");
        }
        return connection;
    }

    /**
     * manual only controls whether toasts are shown; an automatic check stays silent unless a
     * newer supported version is found, which opens the offer dialog.
     */
    public void check(boolean manual) {
        if (closed) return;
        if (busy) {
            if (manual) toast("更新流程正在进行中");
            return;
        }
        busy = true;
        if (manual) toast("正在检查更新…");
        io.execute(() -> {
            try {
                HttpURLConnection connection = connection("https://" + UpdatePolicy.HOST
                        + "/download/latest.json?t=" + System.currentTimeMillis());
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (java.io.InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        // Caps the manifest at 64 KiB; the check comes before the write, so the
                        // buffer never grows past the limit.
                        if (body.size() + read > 65536) throw new IOException("版本信息过大");
                        body.write(buffer, 0, read);
                    }
                } finally {
                    connection.disconnect();
                }
                JSONObject json = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
                // Missing or mistyped keys throw JSONException and invalid values throw from the
                // UpdatePolicy constructor; both reach the catch below as one generic failure.
                // Only notes is optional and defaults to empty.
                UpdatePolicy policy = new UpdatePolicy(json.getString("packageName"), json.getInt("versionCode"),
                        json.getString("versionName"), json.getString("apkUrl"), json.getString("sha256"),
                        json.getLong("size"), json.getInt("minSdk"), json.optString("notes", ""));
                // busy stays set only when the offer dialog is shown; every other outcome here
                // clears it.
                deliver(() -> {
                    if (!policy.isNewerThan(installedCode)) {
                        busy = false;
                        if (manual) toast("已经是最新版本（" + installedName + "）");
                    } else if (!policy.supports(Build.VERSION.SDK_INT)) {
                        busy = false;
                        if (manual) toast("新版需要更高版本的安卓系统，当前版本仍可使用");
                    } else {
                        showOffer(policy);
                    }
                });
            } catch (Exception ignored) {
                deliver(() -> {
                    busy = false;
                    if (manual) toast("检查更新未完成，请联网后重试");
                });
            }
        });
    }

    private void showOffer(UpdatePolicy policy) {
        String message = "当前版本 " + installedName + " → 新版 " + policy.versionName + "\n\n"
                + policy.notes + "\n\n由你选择是否更新，覆盖安装保留原有记录。";
        // Declining or cancelling the offer clears busy; accepting starts the download, which
        // keeps it set.
        dialog = new AlertDialog.Builder(activity)
                .setTitle("寸金有新版本")
                .setMessage(message)
                .setPositiveButton("立即更新", (d, i) -> startDownload(policy))
                .setNegativeButton("暂不更新", (d, i) -> busy = false)
                .setOnCancelListener(d -> busy = false)
                .create();
        dialog.show();
    }

    private void startDownload(UpdatePolicy policy) {
        busy = true;
        // Reset so a cancel from an earlier download does not abort this one.
        cancelled.set(false);
        progress = new ProgressDialog(activity);
        progress.setTitle("下载寸金 " + policy.versionName);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setMax(100);
        progress.setMessage("下载完成后，将由系统确认是否安装。");
        progress.setCancelable(true);
        progress.setButton(ProgressDialog.BUTTON_NEGATIVE, "取消", (d, i) -> cancelled.set(true));
        progress.setOnCancelListener(d -> cancelled.set(true));
        progress.show();
        io.execute(() -> {
            File apk = UpdateApkProvider.apkFile(activity);
            // Bytes go to a temporary file beside the final APK, which is renamed into place only
            // after every check passes, so a partial or rejected download never sits at the path
            // the installer reads.
            File part = new File(apk.getParentFile(), "update.part");
            try {
                if (!apk.getParentFile().isDirectory() && !apk.getParentFile().mkdirs())
                    throw new IOException("无法准备更新目录");
                HttpURLConnection connection = connection(policy.apkUrl);
                long started = System.nanoTime();
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long total = 0;
                int last = -1;
                try (java.io.InputStream in = connection.getInputStream();
                     FileOutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[16384];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        // Checked once per buffer, so a cancel or close takes effect at the next
                        // read; the InterruptedIOException goes to the catch, which reports a
                        // cancel if the flag is set.
                        if (closed || cancelled.get() || Thread.currentThread().isInterrupted())
                            throw new InterruptedIOException();
                        total += read;
                        // Stop when more than the advertised size arrives or the download takes over five minutes.
                        if (total > policy.size || System.nanoTime() - started > 300_000_000_000L)
                            throw new IOException("下载未完成，请重试");
                        out.write(buffer, 0, read);
                        digest.update(buffer, 0, read);
                        // Example: size 20,000,000 and total 5,000,000 gives 25; a progress update
                        // is posted only when this integer changes, so at most about 101 posts per
                        // download.
                        int percent = (int) (total * 100 / policy.size);
                        if (percent != last) {
                            last = percent;
                            main.post(() -> {
                                if (!closed && progress != null) progress.setProgress(percent);
                            });
                        }
                    }
                    // Flushes the file to disk before it is checked and renamed, so the file that
                    // is renamed holds all the bytes that were hashed.
                    out.getFD().sync();
                } finally {
                    connection.disconnect();
                }
                if (cancelled.get() || closed) throw new InterruptedIOException();
                // The hash and byte count must both equal the manifest; a download that ends early
                // leaves the loop normally and fails here on size.
                if (!policy.matchesDownload(hex(digest.digest()), total)) {
                    throw new IOException("安装包校验未通过，请重新下载");
                }
                // Parses the downloaded archive itself and compares its package data with the
                // manifest and with the installed app's signers.
                verifyPackage(part, policy);
                if (cancelled.get() || closed) throw new InterruptedIOException();
                // The old APK is removed first so the rename into its place can succeed.
                if (apk.exists() && !apk.delete()) throw new IOException("无法替换更新文件");
                if (!part.renameTo(apk)) throw new IOException("无法保存更新文件");
                // A cancel that arrives after the loop has finished is still honoured here;
                // otherwise the verified policy is stored and installation starts.
                deliver(() -> {
                    dismissProgress();
                    if (cancelled.get()) {
                        busy = false;
                        toast("已取消更新，可继续记录");
                        return;
                    }
                    pendingInstall = policy;
                    installVerified();
                });
            } catch (Exception failure) {
                // Removes the temporary file on any failure, including cancel.
                part.delete();
                deliver(() -> {
                    dismissProgress();
                    busy = false;
                    if (cancelled.get()) {
                        toast("已取消更新，可继续记录");
                    } else showFailure(failure instanceof IOException ? failure.getMessage() : "安装包校验未通过，请重试");
                });
            }
        });
    }

    private void dismissProgress() {
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    /**
     * Lowercase two-digit hex per byte, the same form the manifest's sha256 must use; masking with
     * 0xff stops negative bytes from sign-extending, so (byte) -1 becomes ff.
     */
    private static String hex(byte[] values) {
        StringBuilder out = new StringBuilder();
        for (byte value : values) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return out.toString();
    }

    /**
     * Returns the SHA-256 hex of each signing certificate, taken from signingInfo on API 28 and
     * later and from the legacy signatures array before that; no signatures gives an empty set.
     */
    private Set<String> signers(PackageInfo info) throws Exception {
        Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? (info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners())
                : info.signatures;
        Set<String> result = new HashSet<>();
        if (signatures != null) {
            for (Signature signature : signatures) {
                result.add(hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
            }
        }
        return result;
    }

    private void verifyPackage(File apk, UpdatePolicy policy) throws Exception {
        PackageManager pm = activity.getPackageManager();
        final int flags;
        // The flag must match the field that signers reads on each API level, or the signer set
        // comes back empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            flags = PackageManager.GET_SIGNING_CERTIFICATES;
        } else {
            flags = PackageManager.GET_SIGNATURES;
        }
        @SuppressWarnings("deprecation")
        PackageInfo incoming = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        @SuppressWarnings("deprecation")
        PackageInfo current = pm.getPackageInfo(activity.getPackageName(), flags);
        // The archive must match the manifest's minSdk, version code and name, must run on this
        // device, must carry the fixed package name, and must have exactly the installed app's
        // signers.
        if (incoming == null || incoming.applicationInfo == null
                || incoming.applicationInfo.minSdkVersion != policy.minSdk
                || incoming.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT
                || !UpdatePolicy.PACKAGE.equals(incoming.packageName)
                || code(incoming) != policy.versionCode
                || !policy.versionName.equals(incoming.versionName)
                || !UpdatePolicy.sameSigners(signers(current), signers(incoming))) {
            throw new IOException("安装包与寸金的版本或签名不匹配");
        }
    }

    /**
     * Without permission to install unknown apps, explains why and opens the settings page;
     * onActivityResult comes back here. With permission, opens the system installer.
     */
    private void installVerified() {
        if (pendingInstall == null) {
            busy = false;
            return;
        }
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            dialog = new AlertDialog.Builder(activity)
                    .setTitle("允许安装寸金更新")
                    .setMessage("首次在App内更新，需要在接下来的系统页面允许寸金安装应用。返回后仍由你确认是否安装。")
                    .setPositiveButton("去设置", (d, i) -> {
                        try {
                            activity.startActivityForResult(new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())), INSTALL_PERMISSION);
                        } catch (Exception ignored) {
                            busy = false;
                            pendingInstall = null;
                            showFailure("无法打开安装授权页面，请从下载页更新");
                        }
                    })
                    .setNegativeButton("暂不安装", (d, i) -> {
                        busy = false;
                        pendingInstall = null;
                    })
                    .setOnCancelListener(d -> {
                        busy = false;
                        pendingInstall = null;
                    })
                    .create();
            dialog.show();
            return;
        }
        try {
            Uri uri = Uri.parse("content://" + activity.getPackageName() + ".updates/update.apk");
            Intent install = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The URI permission flag together with the clip data gives the installer read access
            // to the provider URI.
            install.setClipData(ClipData.newRawUri("寸金更新", uri));
            activity.startActivity(install);
            // busy is cleared once the installer opens; whether the package is installed is up to
            // the system dialog.
            busy = false;
            pendingInstall = null;
        } catch (Exception ignored) {
            busy = false;
            pendingInstall = null;
            showFailure("无法打开系统安装器，请从下载页更新");
        }
    }

    /**
     * Returns true only for the install-permission request code; the permission re-check goes
     * through deliver, so it waits until the activity is resumed.
     */
    public boolean onActivityResult(int requestCode) {
        if (requestCode != INSTALL_PERMISSION) return false;
        deliver(() -> {
            if (activity.getPackageManager().canRequestPackageInstalls()) {
                installVerified();
            } else {
                pendingInstall = null;
                busy = false;
                toast("未授权安装，收藏可以继续使用");
            }
        });
        return true;
    }

    /**
     * A null message falls back to a default text; the positive button opens the download page in
     * a browser, and a failure to open it is ignored.
     */
    private void showFailure(String message) {
        dialog = new AlertDialog.Builder(activity)
                .setTitle("更新未完成")
                .setMessage(message == null ? "请联网后重试，原有收藏不受影响。" : message)
                .setPositiveButton("打开下载页", (d, i) -> {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://" + UpdatePolicy.HOST + "/")));
                    } catch (Exception ignored) {
                    }
                })
                .setNegativeButton("稍后再试", null)
                .create();
        dialog.show();
    }
}
