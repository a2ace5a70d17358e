/*
 * Acts as a trampoline. On creation or on a new intent, it builds a launcher-style intent for
 * TactileUnityPlayerNativeActivity, copies the current intent's extras into it, starts it and
 * finishes itself. The multiple-task flag is added only when UnityPlayer.currentActivity is null.
 */
package dk.jaltator.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.savegame.SavesRestoringPortable;
import com.unity3d.player.UnityPlayer;

public class TactileActivityProxy extends Activity
{
	protected static final String 	TAG = "dk.jaltator.player.TactileActivityProxy";

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		// SavesRestoringPortable.DoSmth runs before super.onCreate, so it happens ahead of all
		// other setup here.
		SavesRestoringPortable.DoSmth(this);

		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");

		launchMainActivity();
	}

	@Override protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Replaces the stored intent so that launchMainActivity forwards this newest intent's
		// extras rather than those of the creating intent.
		setIntent(intent);
		Log.i(TAG, "onNewIntent");

		launchMainActivity();
	}

	private void launchMainActivity()
	{
		Intent mainIntent = new Intent(this, TactileUnityPlayerNativeActivity.class);
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		mainIntent.setAction(Intent.ACTION_MAIN);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		mainIntent.putExtras(getIntent()); // forward intent's extras (if any)

		if(UnityPlayer.currentActivity != null)
		{
			Log.i(TAG, "activity already running, resuming activity");
		}
		else
		{
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			Log.i(TAG, "activity not running, starting new activity in new task");
		}

		startActivity(mainIntent);
		finish();  // finish current instance of this Activity
	}
}
