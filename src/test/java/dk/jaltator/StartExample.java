package dk.jaltator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import dk.jaltator.appcentercrashes.AppCenterCrashesPlugin;
import dk.jaltator.notifications.AndroidNotificationsPlugin;
import dk.jaltator.player.TactileActivityProxy;
import dk.jaltator.player.TactileUnityPlayerNativeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Robolectric plays Android's part and the game's scripts' part, and no more. The
 * launcher opens the app, the trampoline hands on to the main activity, the scripts call the
 * plugins, and the one alarm left is delivered after the game has gone.
 * Run: mvn -B test -Dtest=StartExample#start (and #crashNative for a native crash's dump).
 */
public class StartExample extends AppTest {
    private TactileUnityPlayerNativeActivity launch() {
        // Logs go to the console as well, so a run shows each step.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // As the game build does, its App Center secret in the meta-data; AppTest sends to this machine.
        metaData().putString("AppCenterAppSecret", "00000000-0000-0000-0000-000000000001");

        // Started with the launcher's intent, as when the player taps the icon.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        TactileActivityProxy proxy = Robolectric.buildActivity(TactileActivityProxy.class, launcher).create().get();
        // The trampoline has already started the main activity and finished itself during create.
        Intent started = shadowOf(proxy).getNextStartedActivity();
        System.out.println("trampoline started " + started.getComponent().getClassName() + ", finishing: " + proxy.isFinishing());
        // The main activity gets the intent the trampoline started, as Android would hand it on.
        return Robolectric.buildActivity(TactileUnityPlayerNativeActivity.class, started).setup().get();
    }

    @Test
    public void start() {
        TactileUnityPlayerNativeActivity activity = launch();
        AndroidNotificationsPlugin notifications = plugin(AndroidNotificationsPlugin.class);
        AppCenterCrashesPlugin crashes = plugin(AppCenterCrashesPlugin.class);
        System.out.println("plugins: " + notifications + ", " + crashes);

        crashes.setUserId("player-1");
        System.out.println("install id: " + crashes.getInstallId());
        System.out.println("crashed in last session: " + crashes.didCrashInLastSession());
        activity.getSharedPreferences(activity.getPackageName() + ".v2.playerprefs", 0).edit().putInt("level", 7).commit();
        System.out.println("preferences: " + crashes.getPreferencesAsJson());

        int first = notifications.scheduleNotification(60, "Your lives are full", "Lives");
        // An hour's delay, cancelled below, so only the first alarm is left to deliver.
        int second = notifications.scheduleNotification(3600, "Come back", "Bonus");
        System.out.println("scheduled ids " + first + ", " + second);
        // The first alarm is moved to 120 s and keeps its id.
        notifications.updateNotification(first, 120, "Your lives are full again", "Lives again");
        notifications.cancelNotification(second);

        // Android delivers the alarm in a new process, once the game has gone.
        UnityPlayer.currentActivity = null;
        Notification posted = deliverNextAlarm(first);
        System.out.println("posted " + first + ": " + posted.extras.getString(Notification.EXTRA_TITLE) + " / "
                + posted.extras.getString(Notification.EXTRA_TEXT) + " / ticker " + posted.tickerText + " / channel " + posted.getChannelId());
    }

    @Test
    public void crashNative() {
        launch();
        plugin(AppCenterCrashesPlugin.class).forceCrashNative();
    }
}
