package dk.jaltator;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import com.microsoft.appcenter.AppCenter;
import com.unity3d.player.UnityPlayer;

import dk.jaltator.player.PluginManager;
import dk.jaltator.player.TactileUnityPlayerNativeActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Each test starts as a new process of the app: no Unity activity recorded and no plugins loaded. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Before
    public void newProcess() {
        UnityPlayer.currentActivity = null;
        ReflectionHelpers.setStaticField(PluginManager.class, "_instance", null);
        AppCenter.setLogUrl("https://localhost:9");
    }

    /** The app's meta-data as the package manager hands it out in this test. */
    protected static Bundle metaData() {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(packageName).applicationInfo.metaData;
    }

    protected static TactileUnityPlayerNativeActivity launchMainActivity() {
        return Robolectric.buildActivity(TactileUnityPlayerNativeActivity.class).setup().get();
    }

    @SuppressWarnings("unchecked")
    protected static <T> T plugin(Class<T> type) {
        return (T) PluginManager.instance().getPlugin(type.getName());
    }
}
