/*
 * Declares a(), which hands back a String result as a Task.
 */
package com.google.firebase.q;

public interface i_2 {
    com.google.android.gms.tasks.Task<String> a();
}
