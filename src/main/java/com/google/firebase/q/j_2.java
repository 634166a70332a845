/*
 * Declares b(String), which answers with an a constant; each constant carries an int code from 0
 * to 3.
 */
package com.google.firebase.q;

public interface j_2 {
    enum a {
        NONE(0),
        SDK(1),
        GLOBAL(2),
        COMBINED(3);

        private final int t;

        private a(int code) {
            this.t = code;
        }

        public int a() {
            return t;
        }
    }

    a b(String name);
}
