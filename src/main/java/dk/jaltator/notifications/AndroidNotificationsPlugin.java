/*
 * Schedules local notifications through AlarmManager. Each alarm fires a broadcast to
 * NotificationAlarmReceiver, with the text, ticker, activity class name, id and channel in its
 * extras, and the receiver builds the notification. Ids come from a counter kept in the
 * "dk.jaltator.notifications" preferences. Each id is also the PendingIntent request code, which
 * lets updateNotification replace an existing alarm and cancelNotification remove it. The channel
 * is created in onCreate, so on API 26 and later it exists under the channel id the receiver uses.
 */
package dk.jaltator.notifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import dk.jaltator.player.Plugin;

public class AndroidNotificationsPlugin extends Plugin {

    public static String TAG = "dk.jaltator.notifications.AndroidNotificationsPlugin";
    /**
     * Preferences key under which the last issued id is stored.
     */
    private static String NOTIFICATION_ID = "notificationID";
    /**
     * Sent with every alarm; the receiver builds its notification on this channel.
     */
    private static String CHANNEL_ID = "channelID";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        createNotificationChannel();
    }

    /**
     * Registering the same channel id again on a later onCreate does not create a duplicate
     * channel.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "General notifications", importance);
            // Register the channel with the system
            NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * The next id is the stored value plus one, or 1000001 when nothing is stored: e.g. a stored
     * 1000004 gives 1000005, which is saved and returned so the caller can update or cancel it
     * later.
     */
    public int scheduleNotification(long seconds, String txtContent, String tickerText) {
        Log.d(TAG, "Setting alarm for " + txtContent);
        Activity activity = this.getActivity();
        SharedPreferences prefs = getPreferences(activity);
        int id = prefs.getInt(NOTIFICATION_ID, 1000000);
        id++;

        Intent intent = new Intent(activity, NotificationAlarmReceiver.class);
        intent.putExtra("subtitle", txtContent);
        intent.putExtra("tickerText", tickerText);
        intent.putExtra("contextClassName", getActivity().getClass().getName());
        intent.putExtra("ID", id);
        intent.putExtra("channelId", CHANNEL_ID);

        // The request code equals the id, so each id gets its own PendingIntent;
        // FLAG_UPDATE_CURRENT swaps in the new extras when one already exists for that id.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(activity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Delay is wall-clock milliseconds: 60 seconds gives now + 60000 under RTC, which does not
        // wake a sleeping device.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + seconds * 1000, alarmIntent);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(NOTIFICATION_ID, id);
        // commit writes synchronously, so the counter is stored before the id is handed back.
        editor.commit();

        return id;
    }

    /**
     * Rebuilds the intent under the caller's id; since the PendingIntent matches the existing one,
     * set replaces the earlier alarm for that id instead of adding a second.
     */
    public void updateNotification(int id, long seconds, String txtContent, String tickerText) {
        Log.d(TAG, "Updating alarm for " + txtContent);
        Activity activity = this.getActivity();

        Intent intent = new Intent(activity, NotificationAlarmReceiver.class);
        intent.putExtra("subtitle", txtContent);
        intent.putExtra("tickerText", tickerText);
        intent.putExtra("contextClassName", getActivity().getClass().getName());
        intent.putExtra("ID", id);
        intent.putExtra("channelId", CHANNEL_ID);

        PendingIntent alarmIntent = PendingIntent.getBroadcast(activity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + seconds * 1000, alarmIntent);
    }

    /**
     * Extras can be left out because PendingIntent matching ignores them; only the receiver class
     * and the id used as request code must match the scheduled alarm.
     */
    public void cancelNotification(int id) {
        Log.d(TAG, "Cancelling alarm " + id);

        Intent intent = new Intent(getActivity(), NotificationAlarmReceiver.class);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(getActivity(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent);
    }

    /**
     * Separate from the player preferences; the shown code writes only the id counter here.
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("dk.jaltator.notifications",
                Context.MODE_PRIVATE);
    }
}
