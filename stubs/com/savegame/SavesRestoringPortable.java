// Stand-in for the game build's save-restoring hook, which no registry serves: it restores
// nothing and only logs that the launch called it.
package com.savegame;

import android.content.Context;
import android.util.Log;

public class SavesRestoringPortable {
    public static void DoSmth(Context context) {
        Log.i("SavesRestoringPortable", "DoSmth " + context.getPackageName());
    }
}
