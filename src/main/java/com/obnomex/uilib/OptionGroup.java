package com.obnomex.uilib;

import android.view.View;

/**
 * Views that act as one set of radio options: a click checks that view (shown as selected) and
 * unchecks the others, then tells the listener. Index -1 means none is checked.
 */
public class OptionGroup implements View.OnClickListener {

    public interface OnOptionCheckedListener {
        /** checkedState is 1 when an option is checked, 0 when none is. */
        boolean onOptionChecked(OptionGroup list, int checkedIndex, int checkedState);
    }

    protected final View[] options;
    protected int checkedIndex = -1;
    protected OnOptionCheckedListener listener;

    public OptionGroup(int checkedIndex, View... options) {
        this.options = options;
        for (View option : options) {
            if (option != null) {
                option.setOnClickListener(this);
            }
        }
        setChecked(checkedIndex, false);
    }

    public void setListener(OnOptionCheckedListener listener) {
        this.listener = listener;
    }

    public void setChecked(int index, boolean notify) {
        checkedIndex = index >= 0 && index < options.length ? index : -1;
        for (int i = 0; i < options.length; i++) {
            if (options[i] != null) {
                options[i].setSelected(i == checkedIndex);
            }
        }
        if (notify && listener != null) {
            listener.onOptionChecked(this, checkedIndex, checkedIndex < 0 ? 0 : 1);
        }
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < options.length; i++) {
            if (options[i] == v) {
                setChecked(i, true);
                return;
            }
        }
    }
}
