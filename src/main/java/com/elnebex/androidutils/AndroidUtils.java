/*
 * Adds three actions the web page can call through the Cordova bridge: wiping the app's private
 * data directory and relaunching, and asking for microphone or phone-call permission. On startup,
 * initialize compares the package's last update time with the value saved after the previous wipe,
 * so the wipe runs once per install or update. Permission checks run on Cordova's thread pool. The
 * page's callback waits in a map keyed by request code until onRequestPermissionResult takes it
 * out and reports success or an error. A restart schedules the app's activity with AlarmManager
 * one second ahead and then ends the process.
 */
package com.elnebex.androidutils;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class AndroidUtils extends CordovaPlugin {

    /**
     * Also names the shared preferences file that holds the saved update time.
     */
    private static String TAG = "AndroidUtils";

    private final int PERMISSIONS_CODE_MICROPHONE = 1;
    private static final String REQUEST_MICROPHONE = Manifest.permission.RECORD_AUDIO;

    private final int PERMISSIONS_CODE_PHONECALL = 2;
    private static final String REQUEST_PHONE_CALL = Manifest.permission.CALL_PHONE;

    // The page's callbacks for the permission requests still waiting for an answer, by request code
    private final Map<Integer, CallbackContext> permissionCallbacks = new ConcurrentHashMap<>();

    /**
     * Preferences key for the update time saved after the last wipe; it reads as 0 when absent.
     */
    private static final String CLEANED_UPDATE_TIME = "cleanedUpdateTime";

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.d(TAG, "Running Android Utils plugin");

        // Clean user data if app was updated
        if (shouldCleanUserData()) {
            cleanUserData();
            // Saved after the wipe rather than before, because the preferences directory sits
            // under the same data directory and would be deleted along with it.
            getApplicationContext().getSharedPreferences(TAG, Context.MODE_PRIVATE).edit()
                    .putLong(CLEANED_UPDATE_TIME, lastUpdateTime()).commit();
        }
    }

    /**
     * Unknown actions return false, so Cordova reports them as invalid. clearUserData never calls
     * its callback, because the process exits first.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        // Delete the local data stored
        // Similar to Android's settings -> Storage -> Clear Data
        if ("clearUserData".equals(action)) {
            Log.d(TAG, "clearing user data [java]");

            cleanUserData();

            restartApp();
            return true;
        } else if ("askMicPermission".equals(action)) {
            Log.d(TAG, "Checking microphone permission");

            askForMicrophonePermission(callbackContext);

            return true;
        } else if ("askPhoneCallPermission".equals(action)) {
            Log.d(TAG, "Checking phone call permission");

            askForPhoneCallPermission(callbackContext);

            return true;
        }

        return false;
    }

    private void restartApp() {
        Intent intent = new Intent(getApplicationContext(), cordova.getActivity().getClass());
        // FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 123456 before
        // creating this one.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 123456, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // An RTC alarm fires at wall-clock time without waking the device, here 1000 ms after now.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pendingIntent);
        // The exit must come after the alarm is set, or nothing would relaunch the activity.
        System.exit(0);
    }

    private Context getApplicationContext() {
        return cordova.getActivity().getApplicationContext();
    }

    /**
     * The parent of the cache directory is the app's data directory, so /data/data/<package>/cache
     * leads to /data/data/<package>. Every entry there except "lib" is removed, including the
     * cache directory itself.
     */
    private void cleanUserData() {
        File cache = getApplicationContext().getCacheDir();
        File appDir = new File(cache.getParent());

        Log.d(TAG, "Cleaning User Data");

        if (appDir.exists()) {
            String[] children = appDir.list();
            for (String s : children) {
                if (!s.equals("lib")) {
                    deleteDir(new File(appDir, s));
                    Log.i("TAG", "File /data/data/APP_PACKAGE/" + s + " DELETED");
                }
            }
        }
    }

    /**
     * Deletes depth-first because File.delete fails on a non-empty directory. It stops and returns
     * false at the first entry it cannot remove, leaving the rest. A plain file goes straight to
     * delete.
     */
    private static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String child : children) {
                boolean success = deleteDir(new File(dir, child));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    private boolean shouldCleanUserData() {
        // The data is cleaned once for each install or update: the first start after it finds
        // another update time kept from the last cleanup.
        long cleanedUpdateTime = getApplicationContext().getSharedPreferences(TAG, Context.MODE_PRIVATE)
                .getLong(CLEANED_UPDATE_TIME, 0);
        // For example, a fresh install reads 0 against an update time of 1700, so they differ and
        // a wipe runs. After 1700 is saved, later starts match until the package is updated again.
        return lastUpdateTime() != cleanedUpdateTime;
    }

    /**
     * Gives PackageInfo.lastUpdateTime, in milliseconds since the epoch.
     */
    private long lastUpdateTime() {
        PackageManager packageManager = getApplicationContext().getPackageManager();
        String packageName = getApplicationContext().getPackageName();

        PackageInfo packageInfo;
        long lastUpdated = 0;
        try {
            packageInfo = packageManager.getPackageInfo(packageName, 0);
            lastUpdated = packageInfo.lastUpdateTime;
            Log.d(TAG, "Last update time: " + new Date(lastUpdated));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Returns 0 if the package lookup fails, the same as when no cleanup was kept, and so skips
        // the cleanup.
        return lastUpdated;
    }

    private void askForMicrophonePermission(final CallbackContext callbackContext) {
        cordova.getThreadPool()
                .execute(new Runnable() {
                    @Override
                    public void run() {
                        // The check and request run on a worker thread; the result arrives with
                        // request code 1 in onRequestPermissionResult.
                        if (ContextCompat.checkSelfPermission(cordova.getContext(), REQUEST_MICROPHONE) != PackageManager.PERMISSION_GRANTED) {
                            // Request it
                            // If it is already enabled the request won't be shown
                            permissionCallbacks.put(PERMISSIONS_CODE_MICROPHONE, callbackContext);
                            cordova.requestPermissions(AndroidUtils.this, PERMISSIONS_CODE_MICROPHONE, new String[]{REQUEST_MICROPHONE});
                        } else {
                            // Already granted, so the page gets success without any dialog.
                            callbackContext.success();
                        }
                    }
                });
    }

    /**
     * Follows the microphone flow, but uses request code 2 and CALL_PHONE.
     */
    private void askForPhoneCallPermission(final CallbackContext callbackContext) {
        cordova.getThreadPool()
                .execute(new Runnable() {
                    @Override
                    public void run() {
                        if (ContextCompat.checkSelfPermission(cordova.getContext(), REQUEST_PHONE_CALL) != PackageManager.PERMISSION_GRANTED) {
                            // Request it
                            // If it is already enabled the request won't be shown
                            permissionCallbacks.put(PERMISSIONS_CODE_PHONECALL, callbackContext);
                            cordova.requestPermissions(AndroidUtils.this, PERMISSIONS_CODE_PHONECALL, new String[]{REQUEST_PHONE_CALL});
                        } else {
                            callbackContext.success();
                        }
                    }
                });
    }

    /**
     * Removing the callback means each request is answered only once. Only the first grant result
     * is read, since each request asks for a single permission. An empty result array, as from a
     * cancelled dialog, counts as denied.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        CallbackContext callbackContext = permissionCallbacks.remove(requestCode);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            callbackContext.success();
        } else {
            callbackContext.error("Permission denied");
        }
    }
}
