// Stand-in for the obfuscated Preconditions class android.arch.lifecycle.s (not in the served jar).
package android.arch.lifecycle;

import android.os.Looper;

public final class s {
    private s() {
    }

    public static Object a(Object obj, Object message) {
        if (obj == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return obj;
    }

    // Refuses the main thread.
    public static void c(String message) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new IllegalStateException(message);
        }
    }
}
