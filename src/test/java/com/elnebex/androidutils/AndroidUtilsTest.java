/*
 * Exercises the AndroidUtils Cordova plugin inside the running app, which MainActivityTest
 * launches. Before each test, the app's data directory gets a native library, a user file and a
 * preferences file, so the tests can see which of them a wipe removes. The tests reach the plugin
 * through the web view's plugin manager. They either call execute directly with a stub callback or
 * go through exec. execAndWait also waits on the plugin's thread pool, so answers given off the
 * main thread are caught.
 */
package com.elnebex.androidutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.elnebex.fraserhealth.MainActivity;
import com.elnebex.fraserhealth.MainActivityTest;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.IOException;
import java.security.Permission;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class AndroidUtilsTest {

    /**
     * The Robolectric application, whose shadowed package manager and permission state the tests
     * change.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private File dataDir;

    @Before
    public void fillDataDir() throws IOException {
        // The parent of the cache directory is the app's data directory, where lib, files and
        // shared_prefs are made.
        dataDir = context.getCacheDir().getParentFile();
        for (String path : new String[]{"lib/libapp.so", "files/user.txt", "shared_prefs/prefs.xml"}) {
            File file = new File(dataDir, path);
            // Parent folders are made first because createNewFile fails in a missing directory,
            // and existing files are left as they are, so a test can call this method again.
            file.getParentFile().mkdirs();
            file.createNewFile();
        }
    }

    private static CordovaWebView cordovaWebView(MainActivity activity) {
        // The view found by id 100 is cast to EngineView to get back to the CordovaWebView and its
        // plugin manager.
        return ((CordovaWebViewEngine.EngineView) MainActivityTest.webView(activity)).getCordovaWebView();
    }

    private void launchUpdatedAt(long lastUpdateTime) {
        // Sets the last update time on the shadowed package info before launching, so the app's
        // start-up sees this value as the time of the latest update.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).lastUpdateTime = lastUpdateTime;
        MainActivityTest.launch();
    }

    /**
     * Calls an action as cordova.exec on the page does and waits for the work it hands to the thread pool; the
     * returned array gets the answer that the page's callback is given.
     */
    private static PluginResult[] execAndWait(MainActivity activity, String action) throws Exception {
        CordovaWebView webView = cordovaWebView(activity);
        CordovaPlugin plugin = webView.getPluginManager().getPlugin("AndroidUtils");
        ThreadPoolExecutor pool = (ThreadPoolExecutor) plugin.cordova.getThreadPool();
        // The completed count is taken before execute, so the wait below can tell when the task
        // this call submits has finished.
        long done = pool.getCompletedTaskCount();
        // A one-element array lets the anonymous callback store the result, since captured locals
        // must be effectively final; it stays null while the plugin defers its answer.
        PluginResult[] answer = {null};
        // Overriding sendPluginResult catches the result here instead of passing it on to the web
        // view.
        plugin.execute(action, "[]", new CallbackContext("AndroidUtils1", webView) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                answer[0] = pluginResult;
            }
        });
        // Polls every 10 ms for at most 500 rounds, about five seconds, and stops once a task
        // completes. If none completes it returns anyway, and the caller's asserts report the
        // failure.
        for (int i = 0; i < 500 && pool.getCompletedTaskCount() == done; i++) {
            Thread.sleep(10);
        }
        return answer;
    }

    @Test
    public void startWipesDataDirOnceForEachUpdate() throws IOException {
        // Ten minutes ago (600 × 1000 ms), a fixed update time that the second launch reuses.
        long updated = System.currentTimeMillis() - 600 * 1000L;
        launchUpdatedAt(updated);
        assertFalse(new File(dataDir, "files/user.txt").exists());
        assertFalse(new File(dataDir, "shared_prefs/prefs.xml").exists());
        // lib still holds only libapp.so, so the wipe spares the native libraries.
        assertEquals(1, new File(dataDir, "lib").list().length);

        // Refills the directory and relaunches with the same update time; the files must survive,
        // so the wipe happens once per update, not on every start.
        fillDataDir();
        launchUpdatedAt(updated);
        assertTrue(new File(dataDir, "files/user.txt").exists());
        assertTrue(new File(dataDir, "shared_prefs/prefs.xml").exists());

        // A newer update time counts as a new update and wipes again.
        launchUpdatedAt(System.currentTimeMillis());
        assertFalse(new File(dataDir, "files/user.txt").exists());
        assertFalse(new File(dataDir, "shared_prefs/prefs.xml").exists());
    }

    @Test
    public void clearUserDataWipesDataDirSchedulesRelaunchAndExits() {
        MainActivity activity = MainActivityTest.launch();
        // -1 shows that exit was never attempted, and any status passed to System.exit overwrites
        // it.
        int[] exitStatus = {-1};
        // Allows every permission check so Robolectric and the reset in finally keep working,
        // while checkExit records the status and throws so the test JVM is not stopped.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("System.exit trapped");
            }
        });
        try {
            cordovaWebView(activity).getPluginManager().exec("AndroidUtils", "clearUserData", "AndroidUtils1", "[]");
        } finally {
            // Removed in finally so later tests run without the trap even if exec throws.
            System.setSecurityManager(null);
        }

        assertEquals(0, exitStatus[0]);
        // Every entry of the data directory except lib is gone.
        assertArrayEquals(new String[]{"lib"}, dataDir.list());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        // The relaunch alarm should fire about one second from now, within a 500 ms margin either
        // way for the time the test takes.
        assertEquals(System.currentTimeMillis() + 1000, alarm.getTriggerAtMs(), 500);
        // The pending intent must start MainActivity as an activity, so the app reopens after it
        // exits.
        assertEquals(MainActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(alarm.operation).isActivityIntent());
    }

    @Test
    public void permissionActionsAskOnlyForWhatIsNotGrantedAndAnswerThePage() throws Exception {
        MainActivity activity = MainActivityTest.launch();
        ShadowActivity shadow = shadowOf(activity);

        PluginResult[] micAnswer = execAndWait(activity, "askMicPermission");
        ShadowActivity.PermissionsRequest micRequest = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, micRequest.requestedPermissions);
        // No answer yet, because the plugin replies only once the permission result arrives.
        assertNull(micAnswer[0]);

        PluginResult[] phoneCallAnswer = execAndWait(activity, "askPhoneCallPermission");
        ShadowActivity.PermissionsRequest phoneCallRequest = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, phoneCallRequest.requestedPermissions);

        // Results come back in the reverse order of the requests, so each must be matched to its
        // call by request code: the denied phone call gives ERROR and the granted mic gives OK.
        activity.onRequestPermissionsResult(phoneCallRequest.requestCode, phoneCallRequest.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(micRequest.requestCode, micRequest.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(PluginResult.Status.OK.ordinal(), micAnswer[0].getStatus());
        assertEquals(PluginResult.Status.ERROR.ordinal(), phoneCallAnswer[0].getStatus());

        // A fresh activity with RECORD_AUDIO already granted must answer OK at once without
        // asking.
        MainActivity granted = MainActivityTest.launch();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PluginResult[] grantedAnswer = execAndWait(granted, "askMicPermission");
        assertNull(shadowOf(granted).getLastRequestedPermission());
        assertEquals(PluginResult.Status.OK.ordinal(), grantedAnswer[0].getStatus());
    }

    @Test
    public void otherActionsAreNotHandled() throws Exception {
        CordovaWebView webView = cordovaWebView(MainActivityTest.launch());
        CordovaPlugin plugin = webView.getPluginManager().getPlugin("AndroidUtils");
        // execute must return false for an action name the plugin does not handle.
        assertFalse(plugin.execute("deleteEverything", "[]", new CallbackContext("AndroidUtils1", webView)));
    }
}
