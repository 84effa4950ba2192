package com.cybetec.stockflash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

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
    // The stand-in su in stubs/ appends each line it is given to this file.
    private final File suLog = new File(System.getenv("SU_LOG"));

    @Before
    public void clearSuLog() {
        suLog.delete();
    }

    @Test
    public void launchMakesFolderAndListsPreferences() throws IOException {
        File folder = new File(StockFlashActivity.TARGET_BASE_PATH);
        File parent = folder.getParentFile();
        folder.delete();
        parent.delete();
        assertTrue(parent.createNewFile());
        launch();
        assertEquals("The folder could not be created", ShadowToast.getTextOfLatestToast());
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
    public void flashCopiesImageAndSendsDdToSu() throws Exception {
        ShadowBuild.setModel("IM-A910K");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StockFlashActivity activity = launch();
        tap(activity, "flash_kitkat_recovery");
        // The progress task copies and runs dd on a background thread, then reports on the main looper.
        for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertDialog("Done", "Recovery flashed");
        File image = new File(activity.getFilesDir(), "recovery.img");
        assertArrayEquals(activity.getAssets().open("recovery.img").readAllBytes(), Files.readAllBytes(image.toPath()));
        assertEquals(List.of("dd if=" + image.getAbsolutePath() + " of=/dev/block/platform/msm_sdcc.1/by-name/recovery"), suLines());
    }

    @Test
    public void flashRefusesUnsupportedModelAndUnmountedStorage() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        tap(launch(), "flash_kitkat_recovery");
        assertDialog("Error", "This device is not supported");

        ShadowBuild.setModel("IM-A910S");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        tap(launch(), "flash_kitkat_recovery");
        assertDialog("Error", "The SD card is not mounted");
        assertEquals(List.of(), suLines());
    }

    @Test
    public void rebootSendsRebootToSu() throws IOException {
        tap(launch(), "cybetec_reboot");
        assertEquals(List.of("/system/bin/reboot"), suLines());
    }

    @Test
    public void rebootRecoverySendsRebootRecoveryToSu() throws IOException {
        tap(launch(), "cybetec_reboot_recovery");
        assertEquals(List.of("/system/bin/reboot recovery"), suLines());
    }

    private static StockFlashActivity launch() {
        return Robolectric.buildActivity(StockFlashActivity.class).setup().get();
    }

    private static void tap(StockFlashActivity activity, String key) {
        ListView list = activity.getListView();
        int position = keys(list).indexOf(key);
        assertTrue("no preference " + key, position >= 0);
        list.performItemClick(null, position, position);
    }

    private static List<String> keys(ListView list) {
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            keys.add(((Preference) list.getItemAtPosition(i)).getKey());
        }
        return keys;
    }

    private static void assertDialog(String title, String message) {
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(title, dialog.getTitle().toString());
        assertEquals(message, dialog.getMessage().toString());
    }

    private List<String> suLines() throws IOException {
        return suLog.exists() ? Files.readAllLines(suLog.toPath()) : List.of();
    }
}
