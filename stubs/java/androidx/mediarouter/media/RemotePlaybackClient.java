// Stand-in for androidx.mediarouter's RemotePlaybackClient (androidx.mediarouter is not served to this
// build): a client bound to one remote route until released.
package androidx.mediarouter.media;

import android.content.Context;

public class RemotePlaybackClient {

    private MediaRouter.RouteInfo route;

    public RemotePlaybackClient(Context context, MediaRouter.RouteInfo route) {
        this.route = route;
    }

    public void release() {
        route = null;
    }
}
