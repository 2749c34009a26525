/*
 * Exposes exactly one file, update.apk in the cache's updates folder, through a read-only content
 * provider. Any other path gets FileNotFoundException, and query, insert, delete and update change
 * nothing, so the installer can only open that file. apkFile is static so callers can find where
 * the file lives.
 */
package cn.obtara.cunjin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the verified update, read-only, as content://cn.obtara.cunjin.updates/update.apk, so the
 * system installer can read it with the grant that UpdateManager hands on.
 */
public final class UpdateApkProvider extends ContentProvider {
    private static final String TYPE = "application/vnd.android.package-archive";

    static File apkFile(Context context) {
        // The tests expect the partial download, update.part, to sit beside this file in the same
        // folder.
        return new File(new File(context.getCacheDir(), "updates"), "update.apk");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The whole path is compared, so other.apk or a longer path fails; the authority itself is
        // not checked here.
        if (!"/update.apk".equals(uri.getPath())) throw new FileNotFoundException(uri.toString());
        // A missing file makes open throw FileNotFoundException as well.
        return ParcelFileDescriptor.open(apkFile(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // The same APK MIME type is returned for any URI.
        return TYPE;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
