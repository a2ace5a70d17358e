/*
 * Checks how the plugin manager reads the meta-data. Entries marked as player plugins become
 * instances fetched by class name, and entries marked as activity proxies get callbacks through
 * static methods. Other entries, missing classes, non-plugins and repeated loads are dropped or
 * logged.
 */
package dk.jaltator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import dk.jaltator.appcentercrashes.AppCenterCrashesPlugin;
import dk.jaltator.notifications.AndroidNotificationsPlugin;
import dk.jaltator.player.Plugin;
import dk.jaltator.player.PluginManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PluginManagerTest extends AppTest {
    /**
     * Static because a proxy has no instance to hold the calls; cleared at the start of the test.
     */
    static final List<String> proxyCalls = new ArrayList<>();

    /** A proxy class as such plugins are written: static callbacks, no instance. */
    public static class RecordingProxy {
        public static void onCreate(Bundle savedInstanceState) { proxyCalls.add("onCreate"); }
        public static void onResume() { proxyCalls.add("onResume"); }
    }

    private static boolean loggedStartingWith(String message) {
        for (String logged : logged("dk.jaltator.player.PluginManager"))
            if (logged.startsWith(message))
                return true;
        return false;
    }

    @Test
    public void createsMarkedPluginsAndGetsThemByName() {
        launchMainActivity();
        assertNotNull(plugin(AndroidNotificationsPlugin.class));
        assertNotNull(plugin(AppCenterCrashesPlugin.class));
        // The app secret is a meta-data key but not a plugin, so asking for it by name yields
        // null.
        assertNull(PluginManager.instance().getPlugin("AppCenterAppSecret"));
    }

    @Test
    public void dropsNonPluginsLogsMissingClassesAndSkipsRepeats() {
        metaData().putString("java.lang.Object", "TactilePlayerPlugin");
        // The lowercase marker is still treated as a plugin, as the ClassNotFoundException below
        // shows.
        metaData().putString("dk.jaltator.Missing", "tactileplayerplugin");
        launchMainActivity();
        Plugin notifications = plugin(AndroidNotificationsPlugin.class);

        // A second onCreate reloads the same meta-data; an already loaded plugin is logged as
        // included twice and kept, not replaced.
        PluginManager.instance().onCreate(null);

        assertNull(PluginManager.instance().getPlugin("java.lang.Object"));
        assertTrue(loggedStartingWith("Failed to load Tactile Player Plugin: java.lang.Object. Class instance did not inherit"));
        assertNull(PluginManager.instance().getPlugin("dk.jaltator.Missing"));
        assertTrue(loggedStartingWith("Failed to load plugin: dk.jaltator.Missing. Exception: java.lang.ClassNotFoundException"));
        assertTrue(loggedStartingWith("Tactile Player Plugin named " + AndroidNotificationsPlugin.class.getName() + " included twice"));
        assertSame(notifications, plugin(AndroidNotificationsPlugin.class));
    }

    @Test
    public void proxyClassesGetTheCallbacksAsStaticMethods() {
        proxyCalls.clear();
        metaData().putString(RecordingProxy.class.getName(), "UnityPlayerActivityProxy");
        launchMainActivity();
        // Only onCreate and onResume are recorded because the proxy declares no other callbacks.
        assertEquals(List.of("onCreate", "onResume"), proxyCalls);
        // Proxies are called statically and never stored, so no instance can be fetched by name.
        assertNull(PluginManager.instance().getPlugin(RecordingProxy.class.getName()));
    }
}
