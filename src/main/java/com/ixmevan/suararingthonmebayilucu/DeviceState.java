/*
 * Reports whether external storage can be used right now; the private constructor keeps the class
 * from being instantiated.
 */
package com.ixmevan.suararingthonmebayilucu;

import android.os.Environment;

/** What the device offers the cache at the moment. */
final class DeviceState {
    private DeviceState() {
    }

    /** True when shared (external) storage is mounted for reading and writing. */
    static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
