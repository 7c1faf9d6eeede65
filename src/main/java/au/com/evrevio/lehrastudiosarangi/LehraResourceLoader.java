/*
 * Publishes the load's state through volatile fields that the UI thread polls while run works on
 * its own thread. progress rises during extract, and completed is set last, in finally, whether
 * the load succeeded, found no file or failed. A missing file is recorded in missingFiles rather
 * than thrown. An IOException becomes a toast and sets errorShown. The AudioTrack is made only
 * after every entry has been written, so after completion a null Engine means no good load.
 */
package au.com.evrevio.lehrastudiosarangi;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Loads the APK expansion file on its own thread: each entry of the zip is extracted into the
 * app's files folder, then the audio engine is made. LoadingActivity polls progress and the result.
 */
public class LehraResourceLoader extends Thread {
    private final LoadingActivity activity;
    /**
     * Gets the expansion file's name only when that file is absent; it stays empty when extraction
     * throws, so an empty list together with errorShown marks an unreadable file.
     */
    public final List<String> missingFiles = new ArrayList<String>();
    private volatile boolean completed = false;
    private volatile boolean errorShown = false;
    private volatile double progress = 0;
    /**
     * Set at the start of run and read by timeEstimate to measure elapsed time.
     */
    private long startTime;

    // Made in LoadingActivity's field initializer, before the activity has a context.
    public LehraResourceLoader(LoadingActivity activity) {
        this.activity = activity;
    }

    public boolean isRunning() {
        return isAlive();
    }

    public boolean isCompleted() {
        return completed;
    }

    public boolean isErrorShown() {
        return errorShown;
    }

    // Percentage of the expansion file's bytes extracted so far, 0 to 100.
    public double progress() {
        return progress;
    }

    // Seconds left, from the time spent so far and the progress; 0 before there is any progress.
    public double timeEstimate() {
        if (progress <= 0)
            return 0;
        double elapsed = (System.currentTimeMillis() - startTime) / 1000.0;
        // Linear extrapolation: after 20 s at 25%, 20 * 75 / 25 = 60 s remain.
        return elapsed * (100 - progress) / progress;
    }

    @Override
    public void run() {
        startTime = System.currentTimeMillis();
        String name = "main." + LoadingActivity.apkExpansionFileVersion + "." + activity.getPackageName() + ".obb";
        File obb = new File(activity.getObbDir(), name);
        // The path is written out before the existence check, so it is recorded even when the file
        // is missing.
        Utils.writeToFile(obb.getAbsolutePath(), activity);
        try {
            if (!obb.exists()) {
                missingFiles.add(name);
            } else {
                extract(obb);
                LehraApp app = (LehraApp) activity.getApplication();
                // 44100 Hz, stereo, 16-bit PCM, with a buffer of the minimum size for that format;
                // the track is made in stream mode and not started here, as LehraApp.startEngine
                // plays it later.
                int rate = 44100, channels = AudioFormat.CHANNEL_OUT_STEREO, encoding = AudioFormat.ENCODING_PCM_16BIT;
                app.Engine = new AudioTrack(AudioManager.STREAM_MUSIC, rate, channels, encoding,
                        AudioTrack.getMinBufferSize(rate, channels, encoding), AudioTrack.MODE_STREAM);
            }
        } catch (final IOException ex) {
            // The flag is set at once, while the toast only runs later on the UI thread.
            errorShown = true;
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(activity, ex.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        } finally {
            // Both flags are set in finally, so pollers stop waiting even when an unchecked
            // exception escapes run.
            completed = true;
            activity.isCompleted = true;
        }
    }

    /**
     * Makes two passes over the entries: the first sums the uncompressed sizes to give the
     * denominator for progress, and the second copies each file through one shared 64 KiB buffer.
     * When every entry is empty, the copy loop never runs, so a total of zero is never divided by.
     */
    private void extract(File obb) throws IOException {
        ZipFile zip = new ZipFile(obb);
        try {
            long total = 0, written = 0;
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); )
                total += e.nextElement().getSize();
            byte[] buffer = new byte[65536];
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                File file = new File(activity.getFilesDir(), entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent folders are made per file because a zip may hold "sounds/big.raw" with no
                // "sounds/" entry of its own.
                file.getParentFile().mkdirs();
                InputStream in = zip.getInputStream(entry);
                OutputStream out = new FileOutputStream(file);
                try {
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        written += n;
                        // Multiplying by 100.0 first keeps the math in double: with 8 MiB written
                        // of 16 MiB in total, this gives 50.0.
                        progress = 100.0 * written / total;
                    }
                } finally {
                    // Streams are closed per entry, so only one pair is open at a time.
                    in.close();
                    out.close();
                }
            }
        } finally {
            zip.close();
        }
        // Set to exactly 100 at the end, even for a zip whose entries wrote no bytes.
        progress = 100;
    }
}
