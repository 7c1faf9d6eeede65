/*
 * Has no assertions: it passes whenever nothing throws, and its results are the printed lines and
 * target/start.png. Native graphics mode lets the window draw real pixels into the bitmap.
 */
package au.com.evrevio.lehrastudiosarangi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Starts the app the way a phone would, with Robolectric as its host:
 * mvn -B test -Dtest=Start [-Dobb=FILE]. It only does the device's part: it mounts external
 * storage, installs the package with a certificate that is not the maker's, puts FILE where the
 * loader looks for the expansion file, launches LoadingActivity, lets it run and prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File storage = ShadowEnvironment.addExternalDir("storage");
        ShadowEnvironment.setExternalStorageState(storage, Environment.MEDIA_MOUNTED);
        // This build is not signed with the maker's key, so the signature check fails here.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("0123456789abcdef")};
        // Without -Dobb no file is copied, and the loader reports the expansion file as missing.
        String obb = System.getProperty("obb");
        if (obb != null) {
            // Uses the same name pattern as the loader. The folder is made first, and an earlier
            // copy is replaced on reruns.
            File target = new File(app.getObbDir(),
                    "main." + LoadingActivity.apkExpansionFileVersion + "." + app.getPackageName() + ".obb");
            target.getParentFile().mkdirs();
            Files.copy(new File(obb).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        // setup() runs create, start, postCreate, resume and visible; the intent matches a
        // launcher tap.
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // About 3 s of real time (150 × 20 ms), draining the main looper each step; a large file
        // may still be loading when printing begins.
        for (int i = 0; i < 150; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println("statusLabel: " + ((TextView) activity.findViewById(R.id.statusLabel)).getText());
        System.out.println("debugText: " + ((TextView) activity.findViewById(R.id.debugText)).getText());
        System.out.println("progress: " + ((ProgressBar) activity.findViewById(R.id.loadingProgress)).getProgress());
        // Prints the title and message of every dialog shown during the run.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            ShadowAlertDialog shown = shadowOf((android.app.AlertDialog) dialog);
            System.out.println("dialog: " + shown.getTitle() + ": " + shown.getMessage());
        }
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        // Null when loading did not open UIMain.
        Intent next = shadowOf(activity).getNextStartedActivity();
        System.out.println("started next: " + (next == null ? "none" : next.getComponent().getClassName()));

        View screen = activity.getWindow().getDecorView();
        // The window's size comes from Robolectric's display; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist,
        // since FileOutputStream makes no folders.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so Android ignores the quality value of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }
}
