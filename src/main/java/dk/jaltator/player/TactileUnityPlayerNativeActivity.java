/*
 * Hosts the Unity player and forwards nearly every lifecycle, input and result callback to the
 * PluginManager singleton. On creation it may also broadcast a one-time home-screen shortcut
 * request. Most hooks call super first and then the plugin. onSaveInstanceState, onKeyDown and
 * onKeyUp reverse that order.
 */
package dk.jaltator.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayerActivity;

public class TactileUnityPlayerNativeActivity extends UnityPlayerActivity
{
	protected static final String TAG = "dk.jaltator.player.TactileUnityPlayerNativeActivity";

	/**
	 * Sends the launcher INSTALL_SHORTCUT broadcast until a boolean flag is stored in this
	 * activity's private preferences. It returns early on Amazon devices, when the permission
	 * check reports denied, or once the flag is set.
	 */
	private void createShortcut()
	{
		if(Build.MANUFACTURER.equals("Amazon"))
		{
			Log.i(TAG, "createShortcut - running on Amazon device - aborting.");
			return;
		}

		Context context = getApplicationContext();
		Resources resources = context.getResources();
		PackageManager pm = context.getPackageManager();
		String packageName = context.getPackageName();

		// Ask whether or not we have permission to create shortcut for this app.
		int hasPermission = pm.checkPermission("com.android.launcher.permission.INSTALL_SHORTCUT", packageName);
		// Only an explicit PERMISSION_DENIED aborts; any other result lets the shortcut be
		// created.
		if(hasPermission == PackageManager.PERMISSION_DENIED)
		{
			Log.i(TAG, "createShortcut - INSTALL_SHORTCUT permission not granted - aborting.");
			return;
		}

		// only add shortcut once.
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if(settings.getBoolean("PREF_KEY_SHORTCUT_ADDED", false) != false)
		{
			return;
		}

		// app_name: string
		int labelId = resources.getIdentifier("app_name", "string", packageName);
		// getIdentifier returns 0 when no such resource exists, and getString with 0 throws
		// instead of yielding a name.
		String appName = getString(labelId);

		// app_icon_tactile: drawable
		int appIconResourceId = resources.getIdentifier("app_icon_tactile", "drawable", packageName);

		// Intent: action, activity path, etc.
		Intent shortcutIntent = pm.getLaunchIntentForPackage(packageName);
		// The package's launch intent targets the manifest's launcher activity, so the shortcut
		// opens the app the same way the launcher icon does.
		ComponentName cn = shortcutIntent.getComponent();

		Log.i(TAG, "createShortcut - appNameResId=" + labelId + ", appName=" + appName + ", appIconResId=" + appIconResourceId + ", packageName=" + cn.getPackageName() + ", className=" + cn.getClassName());

		// create shortcut
		Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		intent.putExtra("android.intent.extra.shortcut.NAME", appName);
		intent.putExtra("android.intent.extra.shortcut.ICON_RESOURCE",
				Intent.ShortcutIconResource.fromContext(context, appIconResourceId));
		intent.putExtra("android.intent.extra.shortcut.INTENT", shortcutIntent);
		// Asks the launcher not to add a second copy of a shortcut with this name and intent.
		intent.putExtra("duplicate", false);
		sendBroadcast(intent);

		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("PREF_KEY_SHORTCUT_ADDED", true);
		// commit writes synchronously, so the flag is stored before onCreate continues. It is set
		// after the broadcast whether or not any launcher acted on it.
		editor.commit();
	}

	// plugin hooks

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		PluginManager.instance().onCreate(savedInstanceState);

		// Runs after plugins have received onCreate, so plugin setup comes before the shortcut
		// work.
		createShortcut();
	}

	@Override protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		PluginManager.instance().onNewIntent(intent);
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		PluginManager.instance().onActivityResult(requestCode, resultCode, data);
	}

	@Override protected void onStart()
	{
		super.onStart();
		PluginManager.instance().onStart();
	}

	@Override protected void onStop()
	{
		super.onStop();
		PluginManager.instance().onStop();
	}

	@Override protected void onDestroy()
	{
		super.onDestroy();
		PluginManager.instance().onDestroy();
	}

	@Override protected void onRestart()
	{
		super.onRestart();
		PluginManager.instance().onRestart();
	}

	@Override protected void onPause()
	{
		super.onPause();
		PluginManager.instance().onPause();
	}

	@Override protected void onResume()
	{
		super.onResume();
		PluginManager.instance().onResume();
	}

	@Override public void onBackPressed()
	{
		// The base class handles back first and may finish the activity before plugins are told.
		super.onBackPressed();
		PluginManager.instance().onBackPressed();
	}

	@Override public void onSaveInstanceState(Bundle outState)
	{
		// Plugins write into the bundle before the base class saves state, so their entries are in
		// place when saving happens.
		PluginManager.instance().onSaveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}

	@Override public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		PluginManager.instance().onRestoreInstanceState(savedInstanceState);
	}

	@Override public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		PluginManager.instance().onConfigurationChanged(newConfig);
	}

	@Override public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		PluginManager.instance().onWindowFocusChanged(hasFocus);
	}

	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PluginManager.instance().onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		PluginManager.instance().onKeyDown(keyCode, event);
		// The plugin's return value is ignored; only the base class decides whether the key event
		// is consumed.
		return super.onKeyDown(keyCode, event);
	}

	@Override public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		PluginManager.instance().onKeyUp(keyCode, event);
		return super.onKeyUp(keyCode, event);
	}

	@Override public void onTrimMemory(int level)
	{
		super.onTrimMemory(level);
		PluginManager.instance().onTrimMemory(level);
	}
}
