// Stand-in for androidx.mediarouter's MediaRouteDialogFactory (androidx.mediarouter is not served to this
// build). With only the local route there is no route to choose, so it makes no dialog.
package androidx.mediarouter.app;

public class MediaRouteDialogFactory {

    public MediaRouteDialogFactory() {
    }
}
