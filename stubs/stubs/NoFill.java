package stubs;

import android.os.Handler;
import android.os.Looper;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Shared by the ad-network stand-ins in stubs/: a non-blank id loads unless its caller put it in
 * {@link #ids}, which then gets no fill. Callbacks are posted to the main thread, as the networks do.
 */
public final class NoFill {

    public static final Set<String> ids = new CopyOnWriteArraySet<>();

    private NoFill() {
    }

    public static boolean fills(String id) {
        return id != null && !id.trim().isEmpty() && !ids.contains(id);
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
