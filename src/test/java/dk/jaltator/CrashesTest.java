/*
 * Checks the crash-reporting plugin through a launched main activity. It covers which App Center
 * secret in the meta-data starts Crashes, and that the plugin's own listener is the one Crashes
 * calls. It also covers what that listener attaches to a report, the user, install and
 * last-session queries, and the forced crashes the game can trigger.
 */
package dk.jaltator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.Constants;
import com.microsoft.appcenter.crashes.Crashes;
import com.microsoft.appcenter.crashes.CrashesListener;
import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog;
import com.microsoft.appcenter.crashes.model.TestCrashException;
import com.microsoft.appcenter.utils.context.UserIdContext;
import com.unity3d.player.UnityPlayer;

import dk.jaltator.appcentercrashes.AppCenterCrashesPlugin;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class CrashesTest extends AppTest {
    private static final String TAG = "dk.jaltator.appcenter.AppCenterCrashesPlugin";
    private static final String SECRET = "00000000-0000-0000-0000-000000000001";

    /**
     * Puts the secret in before launching, since the plugin reads it when the activity resumes;
     * returns the instance the plugin manager created.
     */
    private AppCenterCrashesPlugin startWithSecret(String appSecret) {
        metaData().putString("AppCenterAppSecret", appSecret);
        launchMainActivity();
        return plugin(AppCenterCrashesPlugin.class);
    }

    @Test
    public void resumeWithASecretStartsCrashesWithItsListener() {
        AppCenterCrashesPlugin crashes = startWithSecret(SECRET);

        assertTrue(logged(TAG).contains("Starting AppCenter Crashes"));
        assertTrue(AppCenter.isConfigured());
        assertTrue(Crashes.isEnabled().get());
        assertNotNull(Crashes.getMinidumpDirectory().get());
        // Compares, by reflection, the plugin's private listener with the one registered in the
        // Crashes singleton, so a wrapper or second listener would not pass.
        assertSame(ReflectionHelpers.getField(crashes, "crashesListener"),
                ReflectionHelpers.getField(Crashes.getInstance(), "mCrashesListener"));
    }

    @Test
    public void placeholderOrEmptySecretLeavesCrashReportingOff() {
        // The launch resumes with the manifest's own meta-data value, which is logged first. The
        // empty string is then put in, and a second resume logs that too, showing the secret is
        // read again on each resume.
        launchMainActivity();
        metaData().putString("AppCenterAppSecret", "");
        plugin(AppCenterCrashesPlugin.class).onResume();

        List<String> messages = logged(TAG);
        assertTrue(messages.contains("Not starting AppCenter Crashes. App Secret not replaced or empty - it is set to: __APP_CENTER_APP_SECRET__"));
        assertTrue(messages.contains("Not starting AppCenter Crashes. App Secret not replaced or empty - it is set to: "));
        assertFalse(messages.contains("Starting AppCenter Crashes"));
    }

    @Test
    public void eachCrashReportGetsThePlayersPreferencesAttached() {
        AppCenterCrashesPlugin crashes = startWithSecret(SECRET);
        Activity activity = UnityPlayer.currentActivity;
        // commit writes synchronously, so the listener below already reads level 7 from the file
        // named after the package plus ".v2.playerprefs".
        activity.getSharedPreferences(activity.getPackageName() + ".v2.playerprefs", 0).edit().putInt("level", 7).commit();
        CrashesListener listener = ReflectionHelpers.getField(crashes, "crashesListener");

        // Passing no report shows the attachment depends only on the stored preferences.
        ErrorAttachmentLog attachment = listener.getErrorAttachments(null).iterator().next();

        assertEquals("sharedPreferences.json", attachment.getFileName());
        assertEquals("{\"level\":7}", new String(attachment.getData(), StandardCharsets.UTF_8));
        // With no current activity there is no preferences file to read, and the JSON falls back
        // to an empty object.
        UnityPlayer.currentActivity = null;
        assertEquals("{}", crashes.getPreferencesAsJson());
    }

    @Test
    public void userIdInstallIdAndLastSessionState() {
        AppCenterCrashesPlugin crashes = startWithSecret(SECRET);

        crashes.setUserId("player-1");

        assertEquals("player-1", UserIdContext.getInstance().getUserId());
        String installId = crashes.getInstallId();
        // Round-tripping through UUID checks the id is in canonical UUID form; the second call
        // must return the same id.
        assertEquals(installId, UUID.fromString(installId).toString());
        assertEquals(installId, crashes.getInstallId());
        assertFalse(crashes.didCrashInLastSession());
    }

    @Test
    public void forcedCrashesThrowTheirOwnExceptionsOnTheUiThread() {
        AppCenterCrashesPlugin crashes = startWithSecret(SECRET);

        assertThrows(NullPointerException.class, crashes::forceCrashNullPointer);
        assertEquals("This is a crash", assertThrows(RuntimeException.class, crashes::forceCrashThrowException).getMessage());
        assertThrows(ArithmeticException.class, crashes::forceCrashRaiseException);
        // generateTestCrash throws only when App Center considers the app debuggable, so the
        // static flag is switched on for this call and back off for the tests that follow.
        Constants.APPLICATION_DEBUGGABLE = true;
        assertThrows(TestCrashException.class, crashes::generateTestCrash);
        Constants.APPLICATION_DEBUGGABLE = false;
    }
}
