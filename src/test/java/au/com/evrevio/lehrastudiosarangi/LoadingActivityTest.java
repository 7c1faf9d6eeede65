/*
 * Drives LoadingActivity under Robolectric. Each test sets the installed package's signature, and
 * optionally writes an expansion file, before building the activity. The loader runs on a real
 * thread, so finishLoading polls isCompleted and then pumps the main looper to let the UI react.
 * The tests cover the signature dialog and process kill, the settings menu, a good load followed
 * by starting the engine on resume, missing and unreadable expansion files, and cancelling the
 * timer when the activity is destroyed.
 */
package au.com.evrevio.lehrastudiosarangi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.content.pm.Signature;
import android.media.AudioTrack;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {
    /**
     * Version 2 must match LoadingActivity.apkExpansionFileVersion, because the loader builds the
     * name with the same pattern.
     */
    private static final String OBB = "main.2.au.com.evrevio.lehrastudiosarangi.obb";
    // The maker's public certificate, given here in test code alone, so that tests pass the check.
    private static final String MAKER_CERTIFICATE = "308205863082036ea0030201020214516ea1641def95bffd4588ee34be4c476cd4a679300d06092a864886f70d01010b05003074310b3009060355040613025553311330110603550408130a43616c69666f726e6961311630140603550407130d4d6f756e7461696e205669657731143012060355040a130b476f6f676c6520496e632e3110300e060355040b1307416e64726f69643110300e06035504031307416e64726f6964301e170d3138313031393131353530395a170d3438313031393131353530395a3074310b3009060355040613025553311330110603550408130a43616c69666f726e6961311630140603550407130d4d6f756e7461696e205669657731143012060355040a130b476f6f676c6520496e632e3110300e060355040b1307416e64726f69643110300e06035504031307416e64726f696430820222300d06092a864886f70d01010105000382020f003082020a0282020100ceb7bf4ac1d639a8651431e844a111e35f09ffd6dd2e62511427ea4ba1fcc643e07e18e5b1215b5a1e3f7759c55118db5180c88b4f645916341dc70ea47731753c565e7330bc4a35b903a3fc6d9b1e1b12665c5b7302edde5e4fc66aa3da9641ef076b4dbd1e7e27ca1b891ef487e769d5fc85bb42f8f88c2f6cd601d377da3845f34bf88770b9f74224d7296944514967403e1fb14b8879241c0dd19af48ba847b455d47851643b808717f8cc225fd0e0f4e5e3e1c7725f64a6f5bd1a1c26ed25aa7795e798de17de268c165a49288e6ceb9077150826514ede52e6b1a602a1ff71ee3abae674ca09d252e37025b3fde271150ac26df2085314b9b5c4d99dcd2a4c4bc720449ba7b192e6ac1211dca9519f186a4e3c3f3a78d7b82c3aa4303a50c22b04a1a7bd3865c7009992e8c6f98ec4bac537e61af3485de6cc78f659f9163c007918f30c54aba450dc9699f8f6eb7453d5954380736139c2bfd4bc64936cf6a364983fa6ec05ec19beab0df8e36a089c84c0ef547ca1bcb91682a80a46533acf4e157adc9f3cac7d4e14d98b036f0379e171cced086724cf2e81e2341f0024edc293e0d6aa5369a02417fc16970090eef34bb8e8c08495763948819443b552abe8f391582d8fbd1424e2d870deb61af2dcec90e04b14605bb787044794103567a22a155104fea6b8acce353db983aaaea730e556f99a477bd19eb22a730203010001a310300e300c0603551d13040530030101ff300d06092a864886f70d01010b0500038202010017047ef03e40ca7d9a5463929651cee567aee850b3b3f4501ae6bf353a16160caf52349f54f08f7695e80b172d6d3e847554655ee69660453ad5054aa005acfe2a2663e73ae563e1947f3e28f9cce9849c04dc3fe34679d0bd6cf695fa3e2e1c9185c3f6cfc141fcf9e5c613af916e48c7e466e2417bac93bea6da92d22223831ef4164cccf189ea66077e1274bf8c2431b405a295457fa702e4e24b4e8cfec189f06026499123a6801831d8b1c1789b44a712be3e4b8f7251666ee20a512bdaba7fc9abd607bf3307d1a5b16888588b67009b85ad5298a2a91dabc453dee1ca470587defe17c5373d7ca217ad628bd95a85050ed72960478476a4e2de076d605427e173104b0b6b882c8ec5547e44acf6726710545e2d5026c34890c6eee71c71ddc36172ccaa0ffdcaeb8f625256c13f0d6888b378d5e8bb96f592453f69de199b2edde6d8030206e5f20ed382f0b6654ed4d622ab8fc7c4479434705d7b5c64b555a712e6abf63ebb20ab133862528e95b67b48eb16bbc05f3541db548671f774db84bf7bf4323e04441e04a55da39be2214ce6d51340ad294e2dbeb3681abe005a1a40001b77d23dc84d4b9dce5dd95b9a7168ca679c76ddcba7fd436ba3fd6570c3f5d7d4028e388c2ba793143f13e6f8ae9d90a983088e4ca6cb0f598e42381344773d1a5d563426c9dc83e334965929488edde4570c3c18ded2335185";
    /**
     * Any hex text unlike MAKER_CERTIFICATE makes the signature check fail; Signature parses its
     * string as hex, so the digit count must be even.
     */
    private static final String OTHER_CERTIFICATE = "0123456789abcdef";
    private LehraApp app;

    /**
     * Mounts external storage before each test; the good-load test reads log_location.txt from it.
     */
    @Before
    public void mountStorage() {
        app = (LehraApp) RuntimeEnvironment.getApplication();
        File storage = ShadowEnvironment.addExternalDir("storage");
        ShadowEnvironment.setExternalStorageState(storage, Environment.MEDIA_MOUNTED);
    }

    /**
     * The signature and the file are put in place before the activity is built, because the check
     * and the loader read them during its start-up and the loader looks for the file only once.
     */
    private ActivityController<LoadingActivity> launch(String certificate, byte[] obb) throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(certificate)};
        if (obb != null) {
            app.getObbDir().mkdirs();
            Files.write(new File(app.getObbDir(), OBB).toPath(), obb);
        }
        // Stops at resume without visible(); tests that need drawn views or the toolbar menu call
        // visible() themselves.
        return Robolectric.buildActivity(LoadingActivity.class).create().start().postCreate(null).resume();
    }

    // Waits for the loader, then lets the check's 20 ms timer tick on the main looper.
    private static void finishLoading(LoadingActivity activity) throws Exception {
        // Waits up to 1000 × 10 ms, that is 10 s, for the loader thread to finish.
        for (int i = 0; i < 1000 && !activity.isCompleted; i++)
            Thread.sleep(10);
        assertTrue(activity.isCompleted);
        // Each 30 ms sleep outlasts one 20 ms timer period, so every idle runs what the timer
        // posted; three rounds let the dialog or the next activity appear.
        for (int i = 0; i < 3; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Asserts the latest dialog's title before returning its message, so a dialog with the wrong
     * title fails the test here.
     */
    private static String latestDialogMessage(String title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void launchShowsScreenAndSignatureMismatchEndsProcess() throws Exception {
        LoadingActivity activity = launch(OTHER_CERTIFICATE, null).visible().get();
        assertEquals("Loading…", ((TextView) activity.findViewById(R.id.statusLabel)).getText().toString());
        assertNotNull(activity.findViewById(R.id.debugText));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        assertEquals(activity.getString(R.string.signature_mismatch), latestDialogMessage("Error"));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Idling runs whatever the click posted before the kill is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void missingOwnPackageKillsProcess() throws Exception {
        LoadingActivity activity = launch(OTHER_CERTIFICATE, null).get();
        shadowOf(app.getPackageManager()).removePackage(app.getPackageName());
        activity.checkSignature(app);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void settingsItemIsHandled() throws Exception {
        LoadingActivity activity = launch(OTHER_CERTIFICATE, null).visible().get();
        // Idling lets the toolbar build its menu before the menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle().toString());
        // A true result means the activity handled the settings item.
        assertTrue(menu.performIdentifierAction(R.id.action_settings, 0));
    }

    @Test
    public void expansionFileLoadsThenComingBackStartsEngine() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("lehra.txt"));
            zip.write("tabla".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("sounds/big.raw"));
            zip.write(new byte[16 << 20]);
        }
        ActivityController<LoadingActivity> controller = launch(MAKER_CERTIFICATE, bytes.toByteArray());
        LoadingActivity activity = controller.get();
        TextView debug = activity.findViewById(R.id.debugText);
        ProgressBar bar = activity.loadingProgress;
        int lastProgress = 0;
        for (int i = 0; i < 100000 && !activity.isCompleted; i++) {
            // Up to 100000 calls check that the text always begins with a whole percentage and
            // that the bar never moves back or passes 100.
            activity.loadTimerEvent(); // as the timer does, while the loader runs
            assertTrue(debug.getText().toString(), debug.getText().toString().matches("\\d+% completed.*"));
            assertTrue(bar.getProgress() >= lastProgress && bar.getProgress() <= 100);
            lastProgress = bar.getProgress();
        }
        finishLoading(activity);

        assertEquals("tabla", new String(Files.readAllBytes(new File(activity.getFilesDir(), "lehra.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals(16 << 20, new File(activity.getFilesDir(), "sounds/big.raw").length());
        String log = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "log_location.txt").toPath()), StandardCharsets.UTF_8);
        // The log holds exactly the expansion file's absolute path followed by one line separator.
        assertEquals(new File(app.getObbDir(), OBB).getAbsolutePath() + System.lineSeparator(), log);
        assertTrue(app.isAudioEngineInitialized);
        assertEquals(UIMain.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Loading alone does not start the engine; only pause followed by resume does, and resume
        // also opens UIMain again.
        assertFalse(app.isEngineStarted);
        controller.pause().resume();
        assertTrue(app.isEngineStarted);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, app.Engine.getPlayState());
        assertEquals(UIMain.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void missingExpansionFileIsListedAgainOnComingBack() throws Exception {
        ActivityController<LoadingActivity> controller = launch(MAKER_CERTIFICATE, null);
        LoadingActivity activity = controller.get();
        finishLoading(activity);
        // Each missing name is followed by a tab after the "Missing files:" prefix.
        assertEquals("Missing files:" + OBB + "\t", latestDialogMessage("Error"));
        assertFalse(app.isAudioEngineInitialized);
        // No load, so no AudioTrack was made and UIMain was not opened.
        assertNull(app.Engine);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Clears the earlier dialog, so the next check sees only one shown on this resume.
        ShadowAlertDialog.reset();
        controller.pause().resume();
        assertEquals("Missing files:" + OBB + "\t", latestDialogMessage("Error"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * java.util.Timer.schedule throws IllegalStateException once the timer is cancelled, so this
     * exception proves destroy cancelled loadTimer.
     */
    @Test(expected = IllegalStateException.class)
    public void leavingBeforeLoadingEndsCancelsTheTimer() throws Exception {
        ActivityController<LoadingActivity> controller = launch(MAKER_CERTIFICATE, null);
        controller.pause().stop().destroy();
        controller.get().loadTimer.schedule(new TimerTask() { public void run() {} }, 0);
    }

    @Test
    public void unreadableExpansionFileShowsError() throws Exception {
        // ZipFile throws a ZipException, an IOException, on these bytes; this gives the toast and
        // an empty missing list, so the message is only the prefix.
        LoadingActivity activity = launch(MAKER_CERTIFICATE, "not a zip".getBytes(StandardCharsets.UTF_8)).get();
        finishLoading(activity);
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertEquals("Missing files:", latestDialogMessage("Error"));
        assertFalse(app.isAudioEngineInitialized);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
