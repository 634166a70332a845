// Stand-in for androidx.mediarouter's MediaRouteButton (androidx.mediarouter is not served to this build).
// It keeps its selector and dialog factory; with no remote route discovered it has no dialog to show,
// so showDialog answers false.
package androidx.mediarouter.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.mediarouter.media.MediaRouteSelector;

public class MediaRouteButton extends View {

    private MediaRouteSelector selector;
    private MediaRouteDialogFactory dialogFactory;

    public MediaRouteButton(Context context) {
        super(context);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        this.selector = selector;
    }

    public void setDialogFactory(MediaRouteDialogFactory factory) {
        this.dialogFactory = factory;
    }

    public boolean showDialog() {
        return false;
    }
}
