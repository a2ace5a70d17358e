/*
 * Receives the alarm broadcasts from AndroidNotificationsPlugin and turns their extras into a
 * notification that opens the activity named dk.jaltator.player.TactileActivityProxy when tapped.
 * The notification uses the channel from the extras and the app name as title. It is posted under
 * the alarm's id only when isForeground reports that the app is not in front, so a running game
 * shows no banner. Title and small icon resources are resolved by name through getIdentifier.
 */
package dk.jaltator.notifications;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class NotificationAlarmReceiver extends BroadcastReceiver {
    protected static final String TAG = "dk.jaltator.notifications.NotificationAlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        NotificationManager notificationManager;

        Log.d(AndroidNotificationsPlugin.TAG, "Received alarm");

        // This is the on click intent for the notification
        ComponentName component = new ComponentName(context.getPackageName(), "dk.jaltator.player.TactileActivityProxy");
        // Single-top plus clear-top reuse an existing instance of that activity and close anything
        // above it, instead of stacking a new copy.
        Intent foregroundIntent = new Intent();
        foregroundIntent.setComponent(component);
        foregroundIntent.setPackage(context.getPackageName());
        foregroundIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        foregroundIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means all notifications share one content
        // PendingIntent, which works because this intent carries no per-notification data.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, foregroundIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String channelId = bundle.getString("channelId");

        // DEFAULT_ALL applies the default sound, vibration and lights; the large icon is the app's
        // launcher icon decoded to a bitmap, and auto-cancel removes the notification when tapped.
        Notification noti = new NotificationCompat.Builder(context, channelId)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentTitle(context.getResources().getString(getIdentifier(context, "string", "app_name")))
                .setContentText(bundle.getString("subtitle"))
                .setTicker(bundle.getString("tickerText"))
                .setSmallIcon(getIdentifier(context, "drawable", "notification_icon_small"))
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), context.getApplicationInfo().icon))
                .setAutoCancel(true).setContentIntent(pIntent).build();

        // The scheduling id is reused as the notification id, so a later alarm with the same id
        // replaces the shown notification rather than adding another.
        int nId = bundle.getInt("ID");

        // Send the notification if not in foreground
        if (!isForeground(context)) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(nId, noti);
        }
    }

    /**
     * Returns true only when a Unity activity exists and this process reports foreground
     * importance; no current activity, background importance or any exception all count as not
     * foreground, which makes onReceive post the notification.
     */
    public boolean isForeground(Context myContext) {
        try {
            if (UnityPlayer.currentActivity == null) {
                Log.d(AndroidNotificationsPlugin.TAG, "Application NOT is alive");
                return false;
            } else {
                Log.d(AndroidNotificationsPlugin.TAG, "Application is alive");
            }

            // Since Android 5 the task list holds only the app's own tasks, so this process's own
            // importance tells whether it is in the foreground.
            ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
            // Fills the passed object with this process's own state, so no list of running
            // processes has to be searched.
            ActivityManager.getMyMemoryState(processInfo);

            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                Log.d(AndroidNotificationsPlugin.TAG, "Application is in foreground");
                return true;
            } else {
                Log.d(AndroidNotificationsPlugin.TAG, "Application is in background");
                return false;
            }
        } catch (Exception e) {
            Log.d(AndroidNotificationsPlugin.TAG, "got an exception: " + e.getMessage());
            Log.d(AndroidNotificationsPlugin.TAG, "Application not active");
            return false;
        }
    }

    /**
     * Builds a fully qualified name such as com.example.game:drawable/notification_icon_small;
     * getIdentifier returns 0 when no resource of that name exists.
     */
    private static int getIdentifier(Context context, String identifierType, String identifierName) {
        String packageName = context.getPackageName();
        return context.getResources().getIdentifier(packageName + ":" + identifierType + "/" + identifierName, null, null);
    }
}
