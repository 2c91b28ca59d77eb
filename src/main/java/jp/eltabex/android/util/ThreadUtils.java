/*
 * Sleeps the calling thread for 100 ms and returns false if it was interrupted during the wait.
 */
package jp.eltabex.android.util;

public final class ThreadUtils {

    public static boolean pause() {
        boolean completed = true;
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            completed = false;
        }
        return completed;
    }
}
