/*
 * Hooks App Center crash reporting into the player's plugin lifecycle. On each onResume it reads
 * the app secret from the manifest meta-data. If the secret is usable, it registers the attachment
 * listener, starts AppCenter with the Crashes service and passes the minidump directory to the
 * native Breakpad setup. The listener attaches a JSON dump of the player preferences, built by
 * getPreferencesAsJson, to the reports the SDK asks about. The other public methods wrap AppCenter
 * queries or deliberately raise different kinds of crash on the UI thread for testing.
 */
package dk.jaltator.appcentercrashes;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.crashes.AbstractCrashesListener;
import com.microsoft.appcenter.crashes.Crashes;
import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog;
import com.microsoft.appcenter.crashes.model.ErrorReport;

import dk.jaltator.player.Plugin;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class AppCenterCrashesPlugin extends Plugin {
    private static final String TAG = "dk.jaltator.appcenter.AppCenterCrashesPlugin";
    /**
     * Implemented in the appcenter-breakpad library loaded by the static block; it receives the
     * path returned by Crashes.getMinidumpDirectory.
     */
    private native void setUpBreakpad(String minidumpPath);
    private native void nativeCrash();

    @Override
    public void onResume()
    {
        super.onResume();
        Log.d(TAG,"onResume");
        // Runs on every resume, so startup is attempted each time the activity comes back, not
        // just once.
        startAppCenterCrashes(getActivity());
    }

    private void startAppCenterCrashes(Context context) {
        String appSecret = getAppCenterAppSecret(context);
        if(appSecret == null)
            return;
        // A null secret has already returned above; this skips startup when the manifest holds the
        // literal token or an empty string, and logs the value seen.
        if("__APP_CENTER_APP_SECRET__".equals(appSecret) || appSecret.length() <= 0) {
            Log.i(TAG, "Not starting AppCenter Crashes. App Secret not replaced or empty - it is set to: " + appSecret);
            return;
        }

        Log.i(TAG, "Starting AppCenter Crashes");

        // Set before start so the listener is registered by the time the Crashes service starts.
        Crashes.setListener(crashesListener);
        AppCenter.start(getActivity().getApplication(), appSecret, Crashes.class);

        // The native handler needs the directory from the started Crashes service, so this call
        // must follow AppCenter.start; get() waits for the returned future.
        setUpBreakpad(Crashes.getMinidumpDirectory().get());
    }

    /**
     * Builds a fresh one-item list for each report, holding the preferences JSON as
     * sharedPreferences.json; if serialization fails the attachment text is "{}".
     */
    private AbstractCrashesListener crashesListener = new AbstractCrashesListener() {

        @Override
        public Iterable<ErrorAttachmentLog> getErrorAttachments(ErrorReport report) {
            ArrayList<ErrorAttachmentLog> logs = new ArrayList<>();
            ErrorAttachmentLog attachment = ErrorAttachmentLog.attachmentWithText(getPreferencesAsJson(), "sharedPreferences.json");
            logs.add(attachment);
            return logs;
        }
    };

    /**
     * Reads the "AppCenterAppSecret" string from the application's manifest meta-data; returns
     * null when the package lookup fails or when the key is absent.
     */
    private String getAppCenterAppSecret(Context context) {
        ApplicationInfo app = null;
        try {
            app = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            return bundle.getString("AppCenterAppSecret");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to get AppCenter App Secret. Message: " + e.getMessage() + ", Stack: " + e.getStackTrace());
        }
        return null;
    }

    public void setUserId(String userId) {
        AppCenter.setUserId(userId);
    }

    /**
     * get() waits for AppCenter's future; the UUID is returned in its standard string form.
     */
    public String getInstallId() {
        UUID installId = AppCenter.getInstallId().get();
        return installId.toString();
    }

    public boolean didCrashInLastSession() {
        return Crashes.hasCrashedInLastSession().get();
    }

    /**
     * Reads the prefs file named after the package plus ".v2.playerprefs", e.g.
     * com.example.game.v2.playerprefs, and turns its whole map into one JSON object; any exception
     * gives "{}", so the crash listener always gets a string.
     */
    public String getPreferencesAsJson() {
        Log.i(TAG, "getPreferencesAsJson");
        try {
            SharedPreferences sharedPrefs = getActivity().getSharedPreferences(getActivity().getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
            Map<String, ?> allPrefs = sharedPrefs.getAll();
            JSONObject jsonObj = new JSONObject(allPrefs);

            Log.i(TAG, "Preferences: " + jsonObj.toString());
            return jsonObj.toString();
        } catch (Exception e) {
            Log.e(TAG, "Failed to serialize settings: " + e.toString());
        }

        return new JSONObject().toString();
    }

    /**
     * Each forceCrash method posts its failure to the UI thread, so the exception is thrown on the
     * main looper rather than in the caller's thread.
     */
    public void forceCrashNullPointer() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                //Unboxing a null Integer
                int v = ((Integer)null).byteValue();
            }
        });
    }
    public void forceCrashThrowException() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                throw new RuntimeException("This is a crash");
            }
        });
    }
    public void forceCrashRaiseException() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                //Integer division by zero
                int i = 10 / 0;
            }
        });
    }
    /**
     * Crashes inside the native library, so the failure goes through native code instead of the
     * Java exception path.
     */
    public void forceCrashNative() {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run()
            {
                nativeCrash();
            }
        });
    }

    /**
     * Uses the SDK's own test crash, posted to the UI thread like the other crash methods.
     */
    public void generateTestCrash() {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run()
            {
                Crashes.generateTestCrash();
            }
        });
    }

    static {
        // Runs when the class is initialized, before any instance exists, so the native methods
        // are bound before setUpBreakpad or nativeCrash can be called.
        System.loadLibrary("appcenter-breakpad");
    }
}
