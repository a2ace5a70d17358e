/*
 * Checks the notifications plugin against Robolectric's alarm and notification managers.
 * Scheduling numbers ids from a counter in shared preferences and sets an RTC alarm aimed at the
 * alarm receiver, while update and cancel act on the alarm of an id. The receiver posts the
 * notification only when the game is not in the foreground.
 */
package dk.jaltator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.unity3d.player.UnityPlayer;

import dk.jaltator.notifications.AndroidNotificationsPlugin;
import dk.jaltator.notifications.NotificationAlarmReceiver;
import dk.jaltator.player.TactileActivityProxy;
import dk.jaltator.player.TactileUnityPlayerNativeActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class NotificationsTest extends AppTest {
    private Context app;
    private TactileUnityPlayerNativeActivity activity;
    private AndroidNotificationsPlugin notifications;
    private ShadowAlarmManager alarms;

    /**
     * Each test launches the main activity first, since the plugin exists only once the manager
     * has created it from the meta-data.
     */
    @Before
    public void launch() {
        app = RuntimeEnvironment.getApplication();
        activity = launchMainActivity();
        notifications = plugin(AndroidNotificationsPlugin.class);
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
    }

    /**
     * The alarm's PendingIntent keeps the intent it was made from; the shadow exposes it so its
     * extras and target can be read.
     */
    private Intent alarmIntent(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    @Test
    public void scheduleCountsIdsInPreferencesAndSetsAnRtcAlarmForTheReceiver() {
        long before = System.currentTimeMillis();
        // Ids start at 1000001 in a fresh process and rise by one per call; the first argument is
        // a delay in seconds.
        assertEquals(1000001, notifications.scheduleNotification(60, "Lives are full", "Lives"));
        assertEquals(1000002, notifications.scheduleNotification(60, "Come back", "Bonus"));

        // The preference holds the last id handed out, not the next one.
        assertEquals(1000002, app.getSharedPreferences("dk.jaltator.notifications", 0).getInt("notificationID", 0));
        ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.RTC, alarm.getType());
        // The trigger must fall within 60 000 ms of the clock readings taken before and after
        // scheduling; before = 1 000 gives a window starting at 61 000.
        assertTrue(alarm.getTriggerAtMs() >= before + 60000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 60000);
        Intent intent = alarmIntent(alarm);
        assertEquals(NotificationAlarmReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals(1000001, intent.getIntExtra("ID", 0));
        // The second argument is stored as the subtitle extra; the third appears later as the
        // ticker text.
        assertEquals("Lives are full", intent.getStringExtra("subtitle"));
    }

    @Test
    public void updateReplacesTheAlarmOfThatId() {
        int id = notifications.scheduleNotification(60, "Lives are full", "Lives");
        notifications.updateNotification(id, 120, "Lives are full again", "Lives again");

        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        // Updating under the same id leaves one alarm, carrying the new text, rather than adding a
        // second.
        assertEquals(1, scheduled.size());
        assertEquals(id, alarmIntent(scheduled.get(0)).getIntExtra("ID", 0));
        assertEquals("Lives are full again", alarmIntent(scheduled.get(0)).getStringExtra("subtitle"));
    }

    @Test
    public void cancelRemovesTheAlarm() {
        int id = notifications.scheduleNotification(60, "Lives are full", "Lives");
        notifications.cancelNotification(id);
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void deliveredAlarmPostsTheNotificationOnItsChannelWhenTheGameIsGone() {
        int id = notifications.scheduleNotification(60, "Lives are full", "Lives");
        // Clearing the current activity makes the receiver treat the game as gone, as when Android
        // starts a new process for the alarm.
        UnityPlayer.currentActivity = null;

        Notification posted = deliverNextAlarm(id);

        assertEquals("Unity Player", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Lives are full", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Lives", posted.tickerText);
        // The small icon is looked up by drawable name in the app's resources.
        assertEquals(app.getResources().getIdentifier("notification_icon_small", "drawable", app.getPackageName()), posted.getSmallIcon().getResId());
        assertEquals("channelID", posted.getChannelId());
        assertEquals("channelID", shadowOf(app.getSystemService(NotificationManager.class)).getNotificationChannels().get(0).getId());
        // Tapping the notification opens the trampoline activity.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(TactileActivityProxy.class.getName(), tap.getComponent().getClassName());
    }

    /** The game lives on; as since Android 5, the only task listed is its own. */
    private Notification deliverWhileTheGameLives(int importance) {
        int id = notifications.scheduleNotification(60, "Lives are full", "Lives");
        // One task topped by the main activity and one process for this app and pid; only the
        // process importance differs between the two tests below.
        ActivityManager.RunningTaskInfo own = new ActivityManager.RunningTaskInfo();
        own.topActivity = new ComponentName(activity, TactileUnityPlayerNativeActivity.class);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        process.importance = importance;
        ShadowActivityManager manager = shadowOf(app.getSystemService(ActivityManager.class));
        manager.setTasks(List.of(own));
        manager.setProcesses(List.of(process));
        return deliverNextAlarm(id);
    }

    @Test
    public void nothingIsPostedWhileTheAppIsInTheForeground() {
        assertNull(deliverWhileTheGameLives(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND));
    }

    @Test
    public void postedWhileTheGameLivesInTheBackground() {
        assertNotNull(deliverWhileTheGameLives(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED));
    }
}
