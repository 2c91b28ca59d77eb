package jp.eltabex.android;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Device information. Valid after AppConfig.init, which keeps the application context.
 */
public final class AppUtils {

    /** Total RAM in bytes, from the system's memory info. */
    public static long getTotalMemory() {
        final ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) AppConfig.appContext.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        return info.totalMem;
    }
}
