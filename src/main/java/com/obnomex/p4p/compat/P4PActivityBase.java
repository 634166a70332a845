package com.obnomex.p4p.compat;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Empty base that the app's activities extend in place of AppCompatActivity directly.
 */
public class P4PActivityBase extends AppCompatActivity {
}
