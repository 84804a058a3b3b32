/*
 * Counts only a read-write mount as writable; read-only or absent storage gives false.
 */
package com.mivorio.dev528355.app507036;

import android.os.Environment;

public final class StorageHelper {
    private StorageHelper() {
    }

    public static boolean isStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
