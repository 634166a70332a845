package com.obnomex.p4p.compat;

import androidx.fragment.app.DialogFragment;

/**
 * Empty base that subclasses extend in place of DialogFragment directly.
 */
public class FragmentActivityBase extends DialogFragment {
}
