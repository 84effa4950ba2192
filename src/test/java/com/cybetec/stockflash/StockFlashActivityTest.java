/*
 * Drives StockFlashActivity under Robolectric through its preference list: each test launches the
 * activity, taps a preference by key, waits for background work and then checks toasts, dialogs,
 * started intents and the lines su received. Background work is awaited by queuing a marker on
 * AsyncTask's serial executor and then idling the main looper, so su checks only hold after
 * finishTasks. Root behaviour is steered through files named from the SU_LOG environment variable:
 * the log records commands, the prompt file delays the answer and the deny file makes su fail.
 */
package com.cybetec.stockflash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StockFlashActivityTest {
    // The stand-in su in stubs/ appends each line it is given to this file; the files beside it
    // play the root prompt.
    private final File suLog = new File(System.getenv("SU_LOG"));
    /**
     * Both companion files take their names by adding a suffix to the log's path, so all three sit
     * in one directory.
     */
    private final File suPrompt = new File(suLog + ".prompt");
    private final File suDeny = new File(suLog + ".deny");

    @Before
    public void clearSuLog() {
        // delete simply returns false for an absent file, so every test starts with no log, no
        // prompt delay and no denial, whatever an earlier test left behind.
        suLog.delete();
        suPrompt.delete();
        suDeny.delete();
    }

    @Test
    public void launchMakesFolderAndListsPreferences() throws IOException {
        File folder = new File(StockFlashActivity.TARGET_BASE_PATH);
        File parent = folder.getParentFile();
        // Removing the folder and then its parent only works while both are empty; the assertion
        // below confirms the parent is really gone before a plain file takes its place.
        folder.delete();
        parent.delete();
        assertTrue(parent.createNewFile());
        launch();
        assertEquals("The folder could not be created", ShadowToast.getTextOfLatestToast());
        // Removing the blocking file lets the second launch create the folder.
        parent.delete();

        StockFlashActivity activity = launch();
        assertTrue(folder.isDirectory());
        assertEquals("Folder created", ShadowToast.getTextOfLatestToast());
        assertTrue(keys(activity.getListView()).containsAll(List.of("flash_kitkat_recovery", "cybetec_reboot", "cybetec_reboot_recovery", "cybetec_help")));
    }

    @Test
    public void helpAndCopyrightOpenTheForum() {
        StockFlashActivity activity = launch();
        tap(activity, "cybetec_help");
        activity.findViewById(R.id.copyright).performClick();
        for (int i = 0; i < 2; i++) {
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("http://forum.example/forums/", intent.getDataString());
        }
    }

    @Test
    public void flashCopiesImageSendsDdToSuAndReportsFailures() throws Exception {
        // A model and mounted storage are set before launch so the flash gets past its checks.
        ShadowBuild.setModel("IM-A910K");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StockFlashActivity activity = launch();
        tap(activity, "flash_kitkat_recovery");
        finishTasks();
        assertDialog("Done", "Recovery flashed");
        File image = new File(activity.getFilesDir(), "recovery.img");
        assertArrayEquals(activity.getAssets().open("recovery.img").readAllBytes(), Files.readAllBytes(image.toPath()));
        // A single logged line shows su received exactly one dd, which writes the copied file to
        // the recovery partition.
        assertEquals(List.of("dd if=" + image.getAbsolutePath() + " of=/dev/block/platform/msm_sdcc.1/by-name/recovery"), suLines());

        // A folder in the image's place makes the copy fail, so no dd may reach su.
        suLog.delete();
        assertTrue(image.delete() && image.mkdir());
        tap(activity, "flash_kitkat_recovery");
        finishTasks();
        assertDialog("Error", "Flashing the recovery failed");
        assertEquals(List.of(), suLines());

        // Removing the empty folder clears the copy obstacle, and the deny file makes su fail
        // instead, which must give the same error dialog.
        assertTrue(image.delete() && suDeny.createNewFile());
        tap(activity, "flash_kitkat_recovery");
        finishTasks();
        assertDialog("Error", "Flashing the recovery failed");
    }

    @Test
    public void flashRefusesUnsupportedModelAndUnmountedStorage() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With no model set, the device is refused even though storage is mounted.
        tap(launch(), "flash_kitkat_recovery");
        assertDialog("Error", "This device is not supported");

        ShadowBuild.setModel("IM-A910S");
        // Reaching the storage message shows this model gets past the model check.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        tap(launch(), "flash_kitkat_recovery");
        assertDialog("Error", "The SD card is not mounted");
        // Neither refusal may reach su.
        assertEquals(List.of(), suLines());
    }

    @Test
    public void rebootSendsRebootToSuOffTheMainThread() throws Exception {
        // The user answers the root prompt a second after the tap, which has returned by then.
        Files.writeString(suPrompt.toPath(), "1");
        StockFlashActivity activity = launch();
        tap(activity, "cybetec_reboot");
        // Nothing is logged yet because su is still waiting on the prompt, which shows the tap
        // returned without waiting for the command.
        assertEquals(List.of(), suLines());
        finishTasks();
        assertEquals(List.of("/system/bin/reboot"), suLines());

        assertTrue(suDeny.createNewFile());
        tap(activity, "cybetec_reboot");
        finishTasks();
        // A failing su is reported by a toast here, not by a dialog.
        assertEquals("The root command (su) could not be run", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rebootRecoverySendsRebootRecoveryToSu() throws Exception {
        tap(launch(), "cybetec_reboot_recovery");
        finishTasks();
        assertEquals(List.of("/system/bin/reboot recovery"), suLines());
    }

    private static StockFlashActivity launch() {
        return Robolectric.buildActivity(StockFlashActivity.class).setup().get();
    }

    private static void tap(StockFlashActivity activity, String key) {
        ListView list = activity.getListView();
        // indexOf gives -1 for an absent key, which the assertion turns into a named failure
        // instead of a click at a bad position.
        int position = keys(list).indexOf(key);
        assertTrue("no preference " + key, position >= 0);
        list.performItemClick(null, position, position);
    }

    private static List<String> keys(ListView list) {
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Every row is cast to Preference, so the list must hold only preferences.
            keys.add(((Preference) list.getItemAtPosition(i)).getKey());
        }
        return keys;
    }

    // The app's tasks run in turn on AsyncTask's serial executor: a marker queued behind them ends
    // after them, and then the main looper runs their reports.
    private static void finishTasks() throws Exception {
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        // The ten-second limit makes a hung task fail the test with a timeout instead of stalling
        // it.
        marker.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertDialog(String title, String message) {
        // Only the latest dialog is checked, so each tap needs its assertion before the next tap.
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(title, dialog.getTitle().toString());
        assertEquals(message, dialog.getMessage().toString());
    }

    private List<String> suLines() throws IOException {
        // A missing log means su never ran, and this reads it as no lines instead of throwing.
        return suLog.exists() ? Files.readAllLines(suLog.toPath()) : List.of();
    }
}
