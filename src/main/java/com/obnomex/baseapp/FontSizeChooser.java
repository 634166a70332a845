/*
 * Wires four font-size option views under a given root. Tapping one stores its position as the
 * app's font level, refreshes which option is marked selected, and then broadcasts and tracks the
 * change. The views are looked up lazily from the root and kept in a four-element array, and the
 * array order defines the level: the first view is level 0 and the fourth is level 3. The saved
 * level lives in BaseApp rather than here, and it is read back through the companion's
 * getSavedFontSize.
 */
package com.obnomex.baseapp;

import android.view.View;

import com.obnomex.baseapp.util.AnalyticsTracker;
import com.obnomex.events.EventPoster;

import de.rponline.smartphone.R;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;

public final class FontSizeChooser implements View.OnClickListener {
    public static final Companion Companion = new Companion(null);

    private final View rootView;
    private final Lazy fontSize1View = LazyKt.lazy(new FontSize1Lookup());
    private final Lazy fontSize2View = LazyKt.lazy(new FontSize2Lookup());
    private final Lazy fontSize3View = LazyKt.lazy(new FontSize3Lookup());
    private final Lazy fontSize4View = LazyKt.lazy(new FontSize4Lookup());
    /**
     * Both the click handler and updateSelection use this array order as the level mapping, so
     * reordering it changes which stored level each view stands for.
     */
    private final Lazy fontSizeViews = LazyKt.lazy(new FontSizeViewsLookup());

    public FontSizeChooser(View view) {
        rootView = view;

        // Setting the listeners forces all four lookups, so the root must already contain the four
        // option ids when the chooser is constructed.
        for (View option : getFontSizeViews()) {
            option.setOnClickListener(this);
        }

        updateSelection();
    }

    private View[] getFontSizeViews() {
        return (View[]) fontSizeViews.getValue();
    }

    private View getFontSize1View() {
        return (View) fontSize1View.getValue();
    }

    private View getFontSize2View() {
        return (View) fontSize2View.getValue();
    }

    private View getFontSize3View() {
        return (View) fontSize3View.getValue();
    }

    private View getFontSize4View() {
        return (View) fontSize4View.getValue();
    }

    /**
     * Maps a level to the tracking label, and any value outside 0 to 2 falls into "large". For
     * example, level 1 gives "fontsize=small", and level 3 or -1 gives "fontsize=large".
     */
    private String fontSizeName(int level) {
        String sizeName;
        switch (level) {
            case 0:
                sizeName = "tiny";
                break;
            case 1:
                sizeName = "small";
                break;
            case 2:
                sizeName = "big";
                break;
            default:
                sizeName = "large";
                break;
        }
        return "fontsize=" + sizeName;
    }

    private void handleFontSizeClick(View view) {
        // If the view is not one of the four options, indexOf gives -1, and that value is passed
        // on to saveFontSize unchanged.
        int level = ArraysKt.indexOf(getFontSizeViews(), view);
        saveFontSize(level);
        updateSelection();
        // The event carries the level read back from BaseApp after saving, not the local index.
        EventPoster.post("evFontSizeChanged", Integer.valueOf(Companion.getSavedFontSize()));
        AnalyticsTracker.INSTANCE.trackInternalClick(fontSizeName(level));
    }

    private void saveFontSize(int level) {
        BaseApp.getInstance().setFontLevel(level);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            handleFontSizeClick(view);
        }
    }

    public void updateSelection() {
        int index = 0;
        for (View option : getFontSizeViews()) {
            // One option is selected when the saved level is between 0 and 3. None is selected
            // when the level is outside that range.
            option.setSelected(index == Companion.getSavedFontSize());
            index++;
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public int getSavedFontSize() {
            return BaseApp.getInstance().getFontLevel();
        }
    }

    private final class FontSize1Lookup extends Lambda<View> implements Function0<View> {
        FontSize1Lookup() {
            super(0);
        }

        @Override
        public View invoke() {
            return rootView.findViewById(R.id.settingsFontSize1);
        }
    }

    private final class FontSize2Lookup extends Lambda<View> implements Function0<View> {
        FontSize2Lookup() {
            super(0);
        }

        @Override
        public View invoke() {
            return rootView.findViewById(R.id.settingsFontSize2);
        }
    }

    private final class FontSize3Lookup extends Lambda<View> implements Function0<View> {
        FontSize3Lookup() {
            super(0);
        }

        @Override
        public View invoke() {
            return rootView.findViewById(R.id.settingsFontSize3);
        }
    }

    private final class FontSize4Lookup extends Lambda<View> implements Function0<View> {
        FontSize4Lookup() {
            super(0);
        }

        @Override
        public View invoke() {
            return rootView.findViewById(R.id.settingsFontSize4);
        }
    }

    private final class FontSizeViewsLookup extends Lambda<View[]> implements Function0<View[]> {
        FontSizeViewsLookup() {
            super(0);
        }

        @Override
        public View[] invoke() {
            return new View[]{getFontSize1View(), getFontSize2View(), getFontSize3View(), getFontSize4View()};
        }
    }
}
