/*
 * Gives plugins an empty hook for each activity event the host passes on. Plugins reach the
 * running activity through the Unity engine's static field rather than holding a reference of
 * their own.
 */
package dk.jaltator.player;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;

/**
 * Base of the plugins that PluginManager loads from the manifest meta-data. It forwards every
 * activity callback here; each hook does nothing unless a plugin overrides it.
 */
public abstract class Plugin {
    /**
     * Read on every call, so a plugin sees the new activity after the old one is recreated; null
     * until an activity has recorded itself.
     */
    protected Activity getActivity() {
        return UnityPlayer.currentActivity;
    }

    public void onCreate(Bundle savedInstanceState) {}
    public void onNewIntent(Intent intent) {}
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}
    public void onStart() {}
    public void onStop() {}
    public void onDestroy() {}
    public void onRestart() {}
    public void onPause() {}
    public void onResume() {}
    public void onBackPressed() {}
    public void onSaveInstanceState(Bundle savedInstanceState) {}
    public void onRestoreInstanceState(Bundle savedInstanceState) {}
    public void onConfigurationChanged(Configuration newConfig) {}
    public void onWindowFocusChanged(boolean hasFocus) {}
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {}
    /**
     * The false default leaves the key unhandled; a plugin returns true to claim it.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) { return false; }
    public boolean onKeyUp(int keyCode, KeyEvent event) { return false; }
    public void onTrimMemory(int level) {}
}
