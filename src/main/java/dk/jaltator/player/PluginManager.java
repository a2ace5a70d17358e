/*
 * Loads player plugins named in the manifest meta-data and forwards activity lifecycle and input
 * events to them. LoadPlugins runs from onCreate and fills two maps. Keys whose meta-data value is
 * "TactilePlayerPlugin" are instantiated as Plugin objects, and keys whose value is
 * "UnityPlayerActivityProxy" are kept as classes whose same-named static methods are called by
 * reflection. Most forwarding methods call the instances first and then the static callbacks;
 * onRequestPermissionsResult reaches only the instances. Both maps live in the instance()
 * singleton and stay empty until onCreate, so events that arrive earlier reach no plugin.
 */
package dk.jaltator.player;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PluginManager {
    private static final String TAG = "dk.jaltator.player.PluginManager";

    /**
     * Keyed by fully qualified class name, which is also the meta-data key; HashMap keeps no fixed
     * order, so plugins cannot rely on receiving an event before or after one another.
     */
    private HashMap<String, Plugin> plugins = new HashMap<String, Plugin>();
    /**
     * Holds only Class objects; their callbacks are invoked as static methods with a null
     * receiver.
     */
    private HashMap<String, Class<?>> prime31Plugins = new HashMap<String, Class<?>>();

    private static PluginManager _instance;
    /**
     * Created lazily without synchronization; every caller shares this one instance and its maps.
     */
    public static PluginManager instance()
    {
        if(_instance == null)
            _instance = new PluginManager();
        return _instance;
    }

    /**
     * Like the forwarding methods below, this calls each instance first, then each class's public
     * static method with the same name and parameter types; a class lacking that method is
     * skipped.
     */
    protected void onNewIntent(Intent intent) {
        for(Map.Entry<String, Plugin> entry : plugins.entrySet())
        {
            entry.getValue().onNewIntent(intent);
        }
        for(Map.Entry<String, Class<?>> entry : prime31Plugins.entrySet())
        {
            InvokePrime31Callback(entry.getValue(),"onNewIntent" , new Class[] {Intent.class}, new Object[] {intent} );
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG,"onCreate");

        // A later onCreate, e.g. after the activity is recreated, keeps plugins already loaded
        // because known keys are skipped, so the same instances simply receive onCreate again.
        LoadPlugins();

        for(Map.Entry<String, Plugin> entry : plugins.entrySet())
        {
            entry.getValue().onCreate(savedInstanceState);
        }

        for(Map.Entry<String, Class<?>> entry : prime31Plugins.entrySet())
        {
            // savedInstanceState is passed through unchanged, including null on a first launch.
            InvokePrime31Callback(entry.getValue(),"onCreate" , new Class[] {Bundle.class}, new Object[] {savedInstanceState} );
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG,"onActivityResult");
        for(Map.Entry<String, Plugin> entry : plugins.entrySet())
        {
            entry.getValue().onActivityResult(requestCode, resultCode, data);
        }
        for(Map.Entry<String, Class<?>> entry : prime31Plugins.entrySet())
        {
            // Parameter types must match exactly: the lookup uses int.class, so a static
            // onActivityResult(Integer, Integer, Intent) would not be found; invoke unboxes the
            // boxed ints in args.
            InvokePrime31Callback(entry.getValue(),"onActivityResult" , new Class[] {int.class, int.class, Intent.class}, new Object[] {requestCode, resultCode, data} );
        }
    }
    public void onStart() {
        Log.d(TAG,"onStart");
        for(Map.Entry<String, Plugin> entry : plugins.entrySet())
        {
            entry.getValue().onStart();
        }
        for(Map.Entry<String, Class<?>> entry : prime31Plugins.entrySet())
        {
            // Empty type and argument arrays look up and call a no-argument static onStart.
            InvokePrime31Callback(entry.getValue(),"onStart" , new Class[] {}, new Object[] {} );
        }
    }
    public void onStop() {
        Log.d(TAG,"onStop");
        for(Map.Entry<String, Plugin> entry : plugins.entrySet())
        {
            entry.getValue().onStop();
        }
        for(Map.Entry<String, Class<?>> entry : prime31Plugins.entrySet())
        {
            InvokePrime31Callback(entry.getValue(),"onStop" , new Class[] {}, new Object[] {} );
        }
    }
    public void onDestroy() {
        Log.d(TAG,"onDestroy");
        for(Map.Entry<String, Plugin> entry : plugins.entrySet())
        {
            entry.getValue().onDestroy();
        }
        for(Map.Entry<String, Class<?>> entry : prime31Plugins.entrySet())
        {
            InvokePrime31Callback(entry.getValue(),"onDestroy" , new Class[] {}, new Object[] {} );
        }
    }
    public void onRestart() {
        Log.d(TAG,"onRestart");
        for(Map.Entry<String, Plugin> entry : plugins.entrySet())
        {
            entry.getValue().onRestart();
        }
        for(Map.Entry<String, Class<?>> entry : prime31Plugins.entrySet())
        {
            InvokePrime31Callback(entry.getValue(),"onRestart" , new Class[] {}, new Object[] {} );
        }
    }
    public void onPause() {
        Log.d(TAG,"onPause");
        for(Map.Entry<String, Plugin> entry : plugins.entrySet())
        {
            entry.getValue().onPause();
        }
        for(Map.Entry<String, Class<?>> entry : prime31Plugins.entrySet())
        {
            InvokePrime31Callback(entry.getValue(),"onPause" , new Class[] {}, new Object[] {} );
        }
    }
    public void onResume() {
        Log.d(TAG,"onResume");
        for(Map.Entry<String, Plugin> entry : plugins.entrySet())
        {
            entry.getValue().onResume();
        }
        for(Map.Entry<String, Class<?>> entry : prime31Plugins.entrySet())
        {
            InvokePrime31Callback(entry.getValue(),"onResume" , new Class[] {}, new Object[] {} );
        }
    }
    public void onBackPressed() {
        Log.d(TAG,"onBackPressed");
        for(Map.Entry<String, Plugin> entry : plugins.entrySet())
        {
            entry.getValue().onBackPressed();
        }
        for(Map.Entry<String, Class<?>> entry : prime31Plugins.entrySet())
        {
            InvokePrime31Callback(entry.getValue(),"onBackPressed" , new Class[] {}, new Object[] {} );
        }
    }
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Log.d(TAG,"onSaveInstanceState");
        for(Map.Entry<String, Plugin> entry : plugins.entrySet())
        {
            entry.getValue().onSaveInstanceState(savedInstanceState);
        }
        for(Map.Entry<String, Class<?>> entry : prime31Plugins.entrySet())
        {
            InvokePrime31Callback(entry.getValue(),"onSaveInstanceState" , new Class[] {Bundle.class}, new Object[] {savedInstanceState} );
        }
    }
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.d(TAG,"onRestoreInstanceState");
        for(Map.Entry<String, Plugin> entry : plugins.entrySet())
        {
            entry.getValue().onRestoreInstanceState(savedInstanceState);
        }
        for(Map.Entry<String, Class<?>> entry : prime31Plugins.entrySet())
        {
            InvokePrime31Callback(entry.getValue(),"onRestoreInstanceState" , new Class[] {Bundle.class}, new Object[] {savedInstanceState} );
        }
    }
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG,"onConfigurationChanged");
        for(Map.Entry<String, Plugin> entry : plugins.entrySet())
        {
            entry.getValue().onConfigurationChanged(newConfig);
        }
        for(Map.Entry<String, Class<?>> entry : prime31Plugins.entrySet())
        {
            InvokePrime31Callback(entry.getValue(),"onConfigurationChanged" , new Class[] {Configuration.class}, new Object[] {newConfig} );
        }
    }
    public void onWindowFocusChanged(boolean hasFocus)
    {
        Log.d(TAG,"onWindowFocusChanged");
        for(Map.Entry<String, Plugin> entry : plugins.entrySet())
        {
            entry.getValue().onWindowFocusChanged(hasFocus);
        }
        for(Map.Entry<String, Class<?>> entry : prime31Plugins.entrySet())
        {
            InvokePrime31Callback(entry.getValue(),"onWindowFocusChanged" , new Class[] {boolean.class}, new Object[] {hasFocus} );
        }
    }


    /**
     * Unlike the other events, this reaches only Plugin instances; proxy classes are not called.
     */
    protected void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        Log.d(TAG,"onRequestPermissionsResult");
        for(Map.Entry<String, Plugin> entry : plugins.entrySet())
        {
            entry.getValue().onRequestPermissionsResult(code, permissions, grantResults);
        }
    }

    /**
     * Any value the plugins return is discarded, so no plugin can stop the others from seeing the
     * key event.
     */
    public void onKeyDown( int keyCode, KeyEvent event) {
        Log.d(TAG,"onKeyDown");
        for(Map.Entry<String, Plugin> entry : plugins.entrySet())
        {
            entry.getValue().onKeyDown(keyCode, event);
        }
        for(Map.Entry<String, Class<?>> entry : prime31Plugins.entrySet())
        {
            InvokePrime31Callback(entry.getValue(),"onKeyDown" , new Class[] {int.class,KeyEvent.class }, new Object[] {keyCode, event} );
        }
    }
    public void onKeyUp(int keyCode, KeyEvent event) {
        Log.d(TAG,"onKeyUp");
        for(Map.Entry<String, Plugin> entry : plugins.entrySet())
        {
            entry.getValue().onKeyUp(keyCode, event);
        }
        for(Map.Entry<String, Class<?>> entry : prime31Plugins.entrySet())
        {
            InvokePrime31Callback(entry.getValue(),"onKeyUp" , new Class[] {int.class,KeyEvent.class }, new Object[] {keyCode, event} );
        }
    }
    public void onTrimMemory(int level)
    {
        Log.d(TAG,"onTrimMemory");
        for(Map.Entry<String, Plugin> entry : plugins.entrySet())
        {
            entry.getValue().onTrimMemory(level);
        }
        for(Map.Entry<String, Class<?>> entry : prime31Plugins.entrySet())
        {
            InvokePrime31Callback(entry.getValue(),"onTrimMemory" , new Class[] {int.class }, new Object[] {level} );
        }
    }

    /**
     * The key is the fully qualified class name from the manifest; a name that was not loaded
     * gives null.
     */
    public Plugin getPlugin( String name) {
        return plugins.get(name);
    }

    /**
     * Reads the current activity at each call instead of storing one; here it serves only the
     * manifest lookup.
     */
    private Activity getActivity() {
        return UnityPlayer.currentActivity;
    }

    //Calling methods statically; failures are ignored.
    private void InvokePrime31Callback(Class<?> clazz, String methodName, Class[] argsClasses, Object[] args)
    {
        // getMethod finds only public methods, inherited ones included; lookup failures, access
        // errors and exceptions thrown inside the callback (wrapped by invoke) are all swallowed,
        // so one failing class never stops the loop over the others.
        try {
            Method method = clazz.getMethod(methodName,  argsClasses);
            if(method != null)
            {
                // A null receiver works only for static methods; a matching instance method makes
                // invoke throw, which the catch below absorbs.
                method.invoke(null, args);
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Scans every manifest meta-data entry and collects the keys whose string value equals
     * pluginMetaValue ignoring case: e.g. key com.example.MyPlugin with value tactileplayerplugin
     * matches "TactilePlayerPlugin". Non-string values are skipped; when the package info or
     * meta-data cannot be read, the error is logged and the keys gathered so far, possibly none,
     * are returned.
     */
    private List<String> getPluginClasses(String pluginMetaValue)
    {
        List<String> pluginClasses = new ArrayList<String>();
        try {
            ApplicationInfo app = getActivity().getPackageManager().getApplicationInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
            final Bundle metaData = app.metaData;

            for (String key : metaData.keySet()) {
                try {
                    Object value = metaData.get(key);
                    if (value instanceof String) {
                        if( ((String) value).equalsIgnoreCase(pluginMetaValue) )
                            pluginClasses.add(key);
                    }
                } catch (Exception e) { }
            }
        }
        catch (Exception e) {
            Log.e(TAG, "Failed to get plugin classes for meta data value: " + pluginMetaValue);
        }

        return pluginClasses;
    }

    private void LoadPlugins() {
        List<String> pluginClasses = getPluginClasses("TactilePlayerPlugin");

        for (String pluginClass : pluginClasses) {
            try {
                // Skips keys already loaded, which covers repeated onCreate calls.
                if(plugins.containsKey(pluginClass))
                {
                    Log.w(TAG, "Tactile Player Plugin named " + pluginClass + " included twice - skipping");
                    continue;
                }

                Log.d(TAG, "Loading Tactile Player Plugin class: " + pluginClass);

                // A public no-argument constructor is needed: getConstructor throws otherwise, and
                // the catch below logs that as well as class-not-found and constructor failures.
                Class clazz = Class.forName(pluginClass);
                if (clazz != null) {
                    Constructor constructor = clazz.getConstructor();
                    if(constructor != null)
                    {
                        Object instance = constructor.newInstance();
                        // A class that loads but does not extend Plugin is still constructed, then
                        // dropped after the error is logged.
                        if (instance instanceof Plugin) {
                            plugins.put(pluginClass, (Plugin)instance);
                            Log.i(TAG, "Loaded Tactile Player Plugin: " + pluginClass + ".");
                        }
                        else
                        {
                            Log.e(TAG, "Failed to load Tactile Player Plugin: " + pluginClass + ". Class instance did not inherit from dk.jaltator.player.Plugin!");
                        }
                    }
                    else
                    {
                        Log.e(TAG, "Failed to load Tactile Player Plugin: " + pluginClass + ". Class instance did not have a default constructor!");
                    }
                } else {
                    Log.e(TAG, "Failed to load Tactile Player Plugin: " + pluginClass + ". Could get class for plugin name!");
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to load plugin: " + pluginClass + ". Exception: " + e);
            }
        }

        // Proxy classes are only loaded, never instantiated; a missing class is logged and
        // skipped, but errors raised while the class initializes are not caught here.
        List<String> proxyClasses = getPluginClasses("UnityPlayerActivityProxy");

        for (String pluginClass : proxyClasses) {
            try {
                if(prime31Plugins.containsKey(pluginClass))
                {
                    Log.w(TAG, "Prime31 Activiy Proxy Plugin named " + pluginClass + " included twice - skipping");
                    continue;
                }

                Class clazz = Class.forName(pluginClass);
                // Class.forName has already run the static initializer, so later callbacks reuse
                // the initialized class.
                prime31Plugins.put(pluginClass, clazz);
                Log.i(TAG, "Loaded Prime31 Activiy Proxy Plugin: " + pluginClass + ".");

            } catch (ClassNotFoundException e) {
                Log.e(TAG, "Failed to load Prime31 Activiy Proxy Plugin: " + pluginClass + ". Could get class for plugin name!");
            }
        }
    }
}
