/*
 * Checks the trampoline activity. It runs the save-restoring hook, starts the main activity as a
 * launcher-style intent in a new task with the caller's extras, then finishes. It adds the
 * multiple-task flag only while no Unity activity is recorded.
 */
package dk.jaltator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import dk.jaltator.player.TactileActivityProxy;
import dk.jaltator.player.TactileUnityPlayerNativeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

public class TrampolineTest extends AppTest {
    private static final int NEW_TASK_FLAGS = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED;

    @Test
    public void launchRestoresSavesStartsMainActivityInNewTaskWithExtrasAndFinishes() {
        Intent launch = new Intent().putExtra("source", "notification");
        TactileActivityProxy proxy = Robolectric.buildActivity(TactileActivityProxy.class, launch).create().get();

        // One log line under that tag means the restore hook ran exactly once on create.
        assertEquals(1, ShadowLog.getLogsForTag("SavesRestoringPortable").size());
        Intent main = shadowOf(proxy).getNextStartedActivity();
        assertEquals(TactileUnityPlayerNativeActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(NEW_TASK_FLAGS | Intent.FLAG_ACTIVITY_MULTIPLE_TASK, main.getFlags());
        assertEquals(Intent.ACTION_MAIN, main.getAction());
        assertTrue(main.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals("notification", main.getStringExtra("source"));
        assertTrue(proxy.isFinishing());
    }

    @Test
    public void newIntentWhileUnityActivityIsRecordedStartsItWithoutMultipleTask() {
        ActivityController<TactileActivityProxy> proxy = Robolectric.buildActivity(TactileActivityProxy.class).create();
        // Drains the intent started on create so the next read returns the one started by the new
        // intent.
        shadowOf(proxy.get()).getNextStartedActivity();
        // Launching the main activity records it as the Unity current activity, which the proxy
        // checks on the new intent.
        launchMainActivity();

        proxy.newIntent(new Intent());

        assertEquals(NEW_TASK_FLAGS, shadowOf(proxy.get()).getNextStartedActivity().getFlags());
    }
}
