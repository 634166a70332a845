/*
 * Backs up and restores the app's shared preferences through Android key-value backup, using one
 * SharedPreferencesBackupHelper under the key backupPreferences. The preference files it covers
 * come from getPreferenceNames. The backup, restore and full-backup callbacks run the base class
 * first and then only add a log line.
 */
package com.obnomex.p4p;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FullBackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;

public class P4PLibBackupAgent extends BackupAgentHelper {

    final static String TAG = P4PLibBackupAgent.class.getSimpleName();

    /**
     * Called once from onCreate; subclasses can override it to cover other or more preference
     * files, and the default is the single file backup_appPreferences.
     */
    protected String[] getPreferenceNames() {

        return new String[] {
                "backup_appPreferences"
        };
    }

    @Override
    public void onCreate() {
        Log.i(TAG,"onCreate");

        String[] prefs = this.getPreferenceNames();

        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this,
                prefs);
        // The helper key tags this data in the backup set, so renaming it leaves earlier backups
        // unmatched on restore.
        addHelper("backupPreferences", helper);
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
                         ParcelFileDescriptor newState) throws IOException {

        super.onBackup(oldState, data, newState);
        Log.i(TAG, "onBackup");
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode,
                          ParcelFileDescriptor newState) throws IOException {

        super.onRestore(data, appVersionCode, newState);
        Log.i(TAG, "onRestore");
    }

    @Override
    public void onFullBackup(FullBackupDataOutput data) throws IOException {

        super.onFullBackup(data);
        Log.i(TAG, "onFullBackup");
    }
}
