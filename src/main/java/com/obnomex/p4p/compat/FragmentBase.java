/*
 * Empty Fragment subclass that adds nothing to androidx Fragment.
 */
package com.obnomex.p4p.compat;

import androidx.fragment.app.Fragment;

public class FragmentBase extends Fragment {
}
