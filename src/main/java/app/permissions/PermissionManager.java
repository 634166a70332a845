package app.permissions;

import android.util.SparseArray;

/**
 * Routes runtime permission results to the request that asked for them. Activities pass every
 * result here first; a result no pending request is waiting for is left to the activity.
 */
public class PermissionManager {

    public interface Callback {
        void onPermissionResult(String[] permissions, int[] grantResults);
    }

    private static PermissionManager instance;

    private final SparseArray<Callback> pending = new SparseArray<Callback>();

    public static synchronized PermissionManager getInstance() {
        if (instance == null)
            instance = new PermissionManager();
        return instance;
    }

    /**
     * Registers the callback that receives the result of the request with this code.
     */
    public synchronized void expectResult(int requestCode, Callback callback) {
        pending.put(requestCode, callback);
    }

    /**
     * True when the result was handled by a pending request.
     */
    public boolean onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        Callback callback;
        synchronized (this) {
            callback = pending.get(requestCode);
            pending.remove(requestCode);
        }
        if (callback == null)
            return false;
        callback.onPermissionResult(permissions, grantResults);
        return true;
    }
}
