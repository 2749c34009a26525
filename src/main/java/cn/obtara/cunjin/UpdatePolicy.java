/*
 * Validates a parsed update manifest and holds its fields, then answers the questions
 * UpdateManager asks. It reports whether the version is newer, whether the device SDK is
 * supported, whether a download matches the advertised hash and size, and whether two signer sets
 * are identical. The constructor throws IllegalArgumentException on any rule it breaks, so an
 * instance only holds values that passed these checks.
 */
package cn.obtara.cunjin;

import android.os.Build;

import java.net.URI;
import java.util.Set;

public final class UpdatePolicy {
    public static final String PACKAGE = "cn.obtara.cunjin";
    public static final String HOST = "app-updates.example";
    public static final long MAX_APK_BYTES = 100L * 1024 * 1024;

    public final int versionCode;
    public final String versionName;
    public final String apkUrl;
    public final String sha256;
    public final long size;
    public final int minSdk;
    public final String notes;

    public UpdatePolicy(String packageName, int versionCode, String versionName, String apkUrl,
                 String sha256, long size, int minSdk, String notes) {
        // Rules: the package must equal PACKAGE and versionCode must be positive. versionName must
        // be three dot-separated groups of one to six digits, such as 2.10.3.
        if (!PACKAGE.equals(packageName) || versionCode <= 0 || versionName == null
                || !versionName.matches("[0-9]{1,6}\\.[0-9]{1,6}\\.[0-9]{1,6}")) {
            throw new IllegalArgumentException("版本信息不正确");
        }
        // sha256 must be 64 lowercase hex digits, size from 1 byte up to MAX_APK_BYTES (100 MiB),
        // and minSdk at least API 26.
        if (sha256 == null || !sha256.matches("[0-9a-f]{64}") || size <= 0
                || size > MAX_APK_BYTES || minSdk < Build.VERSION_CODES.O) {
            throw new IllegalArgumentException("安装包信息不正确");
        }
        if (apkUrl == null) throw new IllegalArgumentException("更新地址不正确");
        try {
            URI uri = new URI(apkUrl);
            // Only plain https on HOST with the default port and no user info, query or fragment
            // is accepted, and the raw path must follow from versionName: version 2.10.3 needs
            // /download/cunjin-2.10.3.apk.
            if (!"https".equals(uri.getScheme()) || !HOST.equals(uri.getHost()) || uri.getPort() != -1
                    || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null
                    || !("/download/cunjin-" + versionName + ".apk").equals(uri.getRawPath())) {
                throw new IllegalArgumentException("更新地址不受信任");
            }
        } catch (java.net.URISyntaxException e) {
            throw new IllegalArgumentException("更新地址不正确", e);
        }
        if (notes == null || notes.length() > 4000) throw new IllegalArgumentException("更新说明不正确");
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.apkUrl = apkUrl;
        this.sha256 = sha256;
        this.size = size;
        this.minSdk = minSdk;
        this.notes = notes;
    }

    public boolean isNewerThan(long installedVersionCode) {
        return versionCode > installedVersionCode;
    }

    public boolean supports(int androidSdk) {
        return androidSdk >= minSdk;
    }

    public boolean matchesDownload(String actualSha256, long actualSize) {
        return sha256.equals(actualSha256) && size == actualSize;
    }

    public static boolean sameSigners(Set<String> installed, Set<String> candidate) {
        // A null or empty installed set always fails, so two unsigned packages never count as the
        // same signer; otherwise the sets must be equal, not merely overlap.
        return installed != null && !installed.isEmpty() && installed.equals(candidate);
    }
}
