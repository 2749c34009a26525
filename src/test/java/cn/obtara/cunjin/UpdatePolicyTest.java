/*
 * Tests UpdatePolicy's constructor checks and its comparison helpers on the plain JVM, with no
 * Robolectric runner. Each rejection is asserted by its exact IllegalArgumentException message, so
 * those texts are fixed by these tests too. The valid baseline is UpdatePolicy.PACKAGE, code 14,
 * name 1.4.0, URL, SHA, size 1 and minSdk 26, and each case changes one of these.
 */
package cn.obtara.cunjin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;

import org.junit.Test;

public class UpdatePolicyTest {
    private static final String URL = "https://app-updates.example/download/cunjin-1.4.0.apk";
    /**
     * Sixty-four lowercase hex characters, the length of a SHA-256 digest; no file is hashed here,
     * so the value itself does not matter.
     */
    private static final String SHA = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    private static UpdatePolicy policy(String packageName, int code, String name, String url, String sha256,
                                       long size, int minSdk, String notes) {
        return new UpdatePolicy(packageName, code, name, url, sha256, size, minSdk, notes);
    }

    /**
     * assertThrows returns the exception, so both its type and its message are checked; any other
     * exception type fails the test.
     */
    private static void rejected(String message, org.junit.function.ThrowingRunnable make) {
        assertEquals(message, assertThrows(IllegalArgumentException.class, make).getMessage());
    }

    @Test
    public void versionMustBeThisPackagePositiveAndXyz() {
        rejected("版本信息不正确", () -> policy("cn.obtara.other", 14, "1.4.0", URL, SHA, 1, 26, ""));
        rejected("版本信息不正确", () -> policy(UpdatePolicy.PACKAGE, 0, "1.4.0", URL, SHA, 1, 26, ""));
        // versionName needs three dot-separated parts, so 1.4 fails.
        rejected("版本信息不正确", () -> policy(UpdatePolicy.PACKAGE, 14, "1.4", URL, SHA, 1, 26, ""));
        rejected("版本信息不正确", () -> policy(UpdatePolicy.PACKAGE, 14, null, URL, SHA, 1, 26, ""));
    }

    @Test
    public void hashSizeAndMinSdkKeepTheirBounds() {
        rejected("安装包信息不正确", () -> policy(UpdatePolicy.PACKAGE, 14, "1.4.0", URL, SHA.toUpperCase(), 1, 26, ""));
        rejected("安装包信息不正确", () -> policy(UpdatePolicy.PACKAGE, 14, "1.4.0", URL, SHA.substring(1), 1, 26, ""));
        rejected("安装包信息不正确", () -> policy(UpdatePolicy.PACKAGE, 14, "1.4.0", URL, SHA, 0, 26, ""));
        // MAX_APK_BYTES itself is accepted and one byte more is not; size 0 fails as well.
        rejected("安装包信息不正确",
                () -> policy(UpdatePolicy.PACKAGE, 14, "1.4.0", URL, SHA, UpdatePolicy.MAX_APK_BYTES + 1, 26, ""));
        // minSdk 25 fails, so 26 is the least value accepted.
        rejected("安装包信息不正确", () -> policy(UpdatePolicy.PACKAGE, 14, "1.4.0", URL, SHA, 1, 25, ""));
        UpdatePolicy largest = policy(UpdatePolicy.PACKAGE, 14, "1.4.0", URL, SHA, UpdatePolicy.MAX_APK_BYTES, 26, "");
        assertTrue(largest.matchesDownload(SHA, UpdatePolicy.MAX_APK_BYTES));
        // matchesDownload checks the size too, so the right hash with size 1 fails.
        assertFalse(largest.matchesDownload(SHA, 1));
    }

    @Test
    public void apkUrlIsOnlyTheExactHttpsPathForThatVersion() {
        // Each URL differs from the accepted one in one part (scheme, host, explicit port, user
        // info, query, fragment, another version, or a percent-encoded dot), and each is reported
        // as untrusted.
        for (String url : Arrays.asList("http://app-updates.example/download/cunjin-1.4.0.apk",
                "https://other.example/download/cunjin-1.4.0.apk",
                "https://app-updates.example:443/download/cunjin-1.4.0.apk",
                "https://user@app-updates.example/download/cunjin-1.4.0.apk",
                URL + "?v=1", URL + "#top",
                "https://app-updates.example/download/cunjin-1.3.0.apk",
                "https://app-updates.example/download/cunjin-1%2E4.0.apk")) {
            rejected("更新地址不受信任", () -> policy(UpdatePolicy.PACKAGE, 14, "1.4.0", url, SHA, 1, 26, ""));
        }
        // A trailing space or null counts as malformed rather than untrusted, a separate message.
        rejected("更新地址不正确", () -> policy(UpdatePolicy.PACKAGE, 14, "1.4.0", URL + " ", SHA, 1, 26, ""));
        rejected("更新地址不正确", () -> policy(UpdatePolicy.PACKAGE, 14, "1.4.0", null, SHA, 1, 26, ""));
    }

    @Test
    public void notesArePresentAndAtMost4000() {
        // 4000 copies of one character; exactly 4000 is kept as given and one more is rejected.
        String most = String.join("", Collections.nCopies(4000, "新"));
        assertEquals(most, policy(UpdatePolicy.PACKAGE, 14, "1.4.0", URL, SHA, 1, 26, most).notes);
        rejected("更新说明不正确", () -> policy(UpdatePolicy.PACKAGE, 14, "1.4.0", URL, SHA, 1, 26, most + "新"));
        rejected("更新说明不正确", () -> policy(UpdatePolicy.PACKAGE, 14, "1.4.0", URL, SHA, 1, 26, null));
    }

    @Test
    public void onlyAHigherCodeIsNewer() {
        UpdatePolicy policy = policy(UpdatePolicy.PACKAGE, 14, "1.4.0", URL, SHA, 1, 26, "");
        assertTrue(policy.isNewerThan(13));
        // An equal code is not newer.
        assertFalse(policy.isNewerThan(14));
    }

    @Test
    public void signersMatchAsSetsAndNeverWhenNoneAreInstalled() {
        // Order does not matter: {a, b} matches {b, a}.
        assertTrue(UpdatePolicy.sameSigners(new LinkedHashSet<>(Arrays.asList("a", "b")),
                new LinkedHashSet<>(Arrays.asList("b", "a"))));
        assertFalse(UpdatePolicy.sameSigners(Collections.singleton("a"), Collections.singleton("b")));
        // Two empty sets never match, and a null installed set matches nothing.
        assertFalse(UpdatePolicy.sameSigners(Collections.emptySet(), Collections.emptySet()));
        assertFalse(UpdatePolicy.sameSigners(null, Collections.singleton("a")));
    }
}
