/*
 * Checks the main activity's start-up work. Plugins named in the meta-data are created and receive
 * its callbacks in order. A home-screen shortcut broadcast is sent once, but not on Amazon devices
 * or without the install-shortcut permission.
 */
package dk.jaltator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;

import dk.jaltator.player.Plugin;
import dk.jaltator.player.TactileUnityPlayerNativeActivity;
import dk.jaltator.themansionstory.Manifest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

public class MainActivityTest extends AppTest {
    /**
     * Static because the plugin manager builds the recording plugin from its class name, so the
     * test holds no instance; cleared at the start of the test.
     */
    static final List<String> calls = new ArrayList<>();

    public static class RecordingPlugin extends Plugin {
        @Override public void onCreate(Bundle savedInstanceState) { calls.add("onCreate"); }
        @Override public void onResume() { calls.add("onResume"); }
        @Override public boolean onKeyDown(int keyCode, KeyEvent event) { calls.add("onKeyDown"); return true; }
        @Override public void onPause() { calls.add("onPause"); }
        @Override public void onDestroy() { calls.add("onDestroy"); }
    }

    private static List<Intent> shortcutBroadcasts() {
        List<Intent> shortcuts = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction()))
                shortcuts.add(intent);
        return shortcuts;
    }

    @Test
    public void createLoadsPluginsForwardsCallbacksAndAddsTheShortcutOnce() {
        calls.clear();
        // The value marks the key as a plugin class name; the nested class's binary name is what
        // the manager loads.
        metaData().putString(RecordingPlugin.class.getName(), "TactilePlayerPlugin");

        ActivityController<TactileUnityPlayerNativeActivity> main = Robolectric.buildActivity(TactileUnityPlayerNativeActivity.class).setup();
        main.get().onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        main.pause().stop().destroy();

        // onStop and the other hooks are not overridden, so only these five appear, in the order
        // the activity ran them.
        assertEquals(List.of("onCreate", "onResume", "onKeyDown", "onPause", "onDestroy"), calls);
        List<Intent> shortcuts = shortcutBroadcasts();
        assertEquals(1, shortcuts.size());
        // The shortcut opens the trampoline, so a tap from the home screen goes through the same
        // launch path as the launcher.
        assertEquals("Unity Player", shortcuts.get(0).getStringExtra("android.intent.extra.shortcut.NAME"));
        Intent launch = shortcuts.get(0).getParcelableExtra("android.intent.extra.shortcut.INTENT");
        assertEquals("dk.jaltator.player.TactileActivityProxy", launch.getComponent().getClassName());

        // A second launch in the same process adds no broadcast, so the shortcut is sent only
        // once.
        launchMainActivity();
        assertEquals(1, shortcutBroadcasts().size());
    }

    @Test
    public void noShortcutOnAmazonDevices() {
        ShadowBuild.setManufacturer("Amazon");
        launchMainActivity();
        assertEquals(0, shortcutBroadcasts().size());
    }

    @Test
    public void noShortcutWithoutInstallShortcutPermission() {
        // Emptying the requested permissions removes the install-shortcut permission the manifest
        // asks for.
        packageInfo().requestedPermissions = new String[0];
        launchMainActivity();
        assertEquals(0, shortcutBroadcasts().size());
    }

    @Test
    public void c2dMessagePermissionIsDeclaredByTheAppManifest() throws PackageManager.NameNotFoundException {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        assertEquals(Manifest.permission.C2D_MESSAGE, packageManager.getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0).name);
    }
}
