package com.obnomex.p4p.compat;

import androidx.fragment.app.c_2;

/**
 * Empty base that subclasses extend in place of c_2 directly.
 */
public class FragmentActivityBase extends c_2 {
}
