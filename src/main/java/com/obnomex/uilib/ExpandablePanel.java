package com.obnomex.uilib;

import android.view.View;

/** A panel that is shown (expanded) or hidden (collapsed), fading when animated. */
public class ExpandablePanel {
    protected final View panel;

    public ExpandablePanel(View panel) {
        this.panel = panel;
    }

    public void setExpanded(boolean expanded, boolean animate) {
        panel.animate().cancel();
        if (!animate) {
            panel.setAlpha(1f);
            panel.setVisibility(expanded ? View.VISIBLE : View.GONE);
        } else if (expanded) {
            panel.setAlpha(0f);
            panel.setVisibility(View.VISIBLE);
            panel.animate().alpha(1f);
        } else {
            panel.animate().alpha(0f).withEndAction(new Runnable() {
                public void run() {
                    panel.setVisibility(View.GONE);
                    panel.setAlpha(1f);
                }
            });
        }
    }

    public void setCollapsed(boolean collapsed, boolean animate) {
        setExpanded(!collapsed, animate);
    }
}
