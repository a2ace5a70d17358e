package dk.jaltator;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.microsoft.appcenter.AppCenter;
import com.unity3d.player.UnityPlayer;

import dk.jaltator.player.PluginManager;
import dk.jaltator.player.TactileUnityPlayerNativeActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Each test starts as a new process of the app: no Unity activity recorded and no plugins loaded. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Before
    public void newProcess() {
        // Static fields outlive a test in the same JVM, so both must be cleared or a test would
        // see the last test's activity and plugins.
        UnityPlayer.currentActivity = null;
        // With the singleton gone, the next PluginManager.instance() starts empty and the launch
        // loads the plugins from the meta-data again.
        ReflectionHelpers.setStaticField(PluginManager.class, "_instance", null);
        // App Center's logs go to this machine, not to the public service.
        AppCenter.setLogUrl("https://localhost:9");
    }

    /** The app's package as the package manager hands it out in this test. */
    protected static PackageInfo packageInfo() {
        Application app = RuntimeEnvironment.getApplication();
        // The mutable copy is the one the app reads, so meta-data and requested permissions set
        // here are seen by the next launch.
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
    }

    protected static Bundle metaData() {
        return packageInfo().applicationInfo.metaData;
    }

    /** The messages logged under a tag, in order. */
    protected static List<String> logged(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            messages.add(item.msg);
        return messages;
    }

    /** Android delivers the next alarm's broadcast to its receiver; returns what is posted under the id, if anything. */
    protected static Notification deliverNextAlarm(int id) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // The receiver runs on the main looper; until it is idled, nothing has been posted yet.
        shadowOf(Looper.getMainLooper()).idle();
        // Null when nothing was posted under the id.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    protected static TactileUnityPlayerNativeActivity launchMainActivity() {
        // setup() runs create, start and resume, so plugins get both onCreate and onResume before
        // this returns.
        return Robolectric.buildActivity(TactileUnityPlayerNativeActivity.class).setup().get();
    }

    @SuppressWarnings("unchecked")
    protected static <T> T plugin(Class<T> type) {
        // Null when no plugin of that class name was loaded.
        return (T) PluginManager.instance().getPlugin(type.getName());
    }
}
