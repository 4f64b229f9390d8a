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

import com.elnebex.fraserhealth.MainActivity;
import com.elnebex.fraserhealth.MainActivityTest;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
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

    private final Context context = RuntimeEnvironment.getApplication();
    private File dataDir;

    @Before
    public void fillDataDir() throws IOException {
        dataDir = context.getCacheDir().getParentFile();
        for (String path : new String[]{"lib/libapp.so", "files/user.txt", "shared_prefs/prefs.xml"}) {
            File file = new File(dataDir, path);
            file.getParentFile().mkdirs();
            file.createNewFile();
        }
    }

    private static CordovaWebView cordovaWebView(MainActivity activity) {
        return ((CordovaWebViewEngine.EngineView) MainActivityTest.webView(activity)).getCordovaWebView();
    }

    private void launchUpdatedSecondsAgo(int seconds) {
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).lastUpdateTime =
                System.currentTimeMillis() - seconds * 1000L;
        MainActivityTest.launch();
    }

    /** Calls an action as cordova.exec on the page does and waits for the work it hands to the thread pool. */
    private static void execAndWait(MainActivity activity, String action) throws InterruptedException {
        CordovaWebView webView = cordovaWebView(activity);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) webView.getPluginManager().getPlugin("AndroidUtils").cordova.getThreadPool();
        long done = pool.getCompletedTaskCount();
        webView.getPluginManager().exec("AndroidUtils", action, "AndroidUtils1", "[]");
        for (int i = 0; i < 500 && pool.getCompletedTaskCount() == done; i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void startWipesDataDirOnlyWithinTwoMinutesOfAnUpdate() {
        launchUpdatedSecondsAgo(600);
        assertTrue(new File(dataDir, "files/user.txt").exists());
        assertTrue(new File(dataDir, "shared_prefs/prefs.xml").exists());

        launchUpdatedSecondsAgo(60);
        assertArrayEquals(new String[]{"lib"}, dataDir.list());
        assertEquals(1, new File(dataDir, "lib").list().length);
    }

    @Test
    public void clearUserDataWipesDataDirSchedulesRelaunchAndExits() {
        MainActivity activity = MainActivityTest.launch();
        int[] exitStatus = {-1};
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
            System.setSecurityManager(null);
        }

        assertEquals(0, exitStatus[0]);
        assertArrayEquals(new String[]{"lib"}, dataDir.list());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(System.currentTimeMillis() + 1000, alarm.getTriggerAtMs(), 500);
        assertEquals(MainActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(alarm.operation).isActivityIntent());
    }

    @Test
    public void permissionActionsAskOnlyForWhatIsNotGranted() throws InterruptedException {
        MainActivity activity = MainActivityTest.launch();
        ShadowActivity shadow = shadowOf(activity);

        execAndWait(activity, "askMicPermission");
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadow.getLastRequestedPermission().requestedPermissions);
        assertEquals(1, shadow.getLastRequestedPermission().requestCode);

        execAndWait(activity, "askPhoneCallPermission");
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, shadow.getLastRequestedPermission().requestedPermissions);
        assertEquals(2, shadow.getLastRequestedPermission().requestCode);

        MainActivity granted = MainActivityTest.launch();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        execAndWait(granted, "askMicPermission");
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }

    @Test
    public void otherActionsAreNotHandled() throws Exception {
        CordovaWebView webView = cordovaWebView(MainActivityTest.launch());
        CordovaPlugin plugin = webView.getPluginManager().getPlugin("AndroidUtils");
        assertFalse(plugin.execute("deleteEverything", "[]", new CallbackContext("AndroidUtils1", webView)));
    }
}
