/*
 * Checks the plugin's isAppInBackground action by setting the importance that ActivityManager
 * reports for this app's process and reading the message the plugin sends back. Only foreground
 * importance answers "0". Any action name the plugin does not handle makes execute return false.
 */
package com.seldalio.appstate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.Process;

import com.seldalio.driver.CordovaHost;
import com.seldalio.driver.CordovaHost.Recorder;
import com.seldalio.driver.MainActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SeldalioBackgroundStatePluginTest {
    /**
     * Starts a fresh activity on each call and lists one running process with this package name
     * and pid at the given importance. It then fetches the plugin that activity registered and
     * returns the message of the first result.
     */
    private String askWithImportance(int importance) throws Exception {
        MainActivity activity = CordovaHost.start().get();
        RunningAppProcessInfo process = new RunningAppProcessInfo(activity.getPackageName(), Process.myPid(), null);
        process.importance = importance;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));

        SeldalioBackgroundStatePlugin plugin = CordovaHost.plugin(activity, "SeldalioBackgroundStatePlugin");
        Recorder recorder = new Recorder();
        assertTrue(plugin.execute("isAppInBackground", new JSONArray(), recorder));
        return recorder.next().getMessage();
    }

    @Test
    public void answersZeroInForegroundAndOneOtherwise() throws Exception {
        assertEquals("0", askWithImportance(RunningAppProcessInfo.IMPORTANCE_FOREGROUND));
        // Visible is not foreground, so it already counts as background.
        assertEquals("1", askWithImportance(RunningAppProcessInfo.IMPORTANCE_VISIBLE));
        assertEquals("1", askWithImportance(RunningAppProcessInfo.IMPORTANCE_CACHED));
    }

    @Test
    public void otherActionsAreInvalid() throws Exception {
        SeldalioBackgroundStatePlugin plugin = CordovaHost.plugin(CordovaHost.start().get(), "SeldalioBackgroundStatePlugin");
        assertFalse(plugin.execute("isAppInForeground", new JSONArray(), new Recorder()));
    }
}
