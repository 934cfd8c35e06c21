package com.pelsatro.net.pingpingping;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.util.Log;

public class TheBackupAgent extends BackupAgentHelper {


    public void onCreate() {
        // This is the file name used by getDefaultSharedPreferences, so the default preferences
        // get backed up.
        String file=getPackageName() + "_preferences";
        Log.i("BackupAgent",file);
        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this,
                file);
        addHelper("mac_notes_json", helper);
    }

}
