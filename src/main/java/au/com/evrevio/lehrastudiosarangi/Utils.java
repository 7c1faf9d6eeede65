/*
 * Appends one line of text to log_location.txt at the root of external storage, creating the file
 * if needed; any failure is logged and swallowed.
 */
package au.com.evrevio.lehrastudiosarangi;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

class Utils {
    static void writeToFile(String data, Context context)
    {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
            // save data to file
        try {
            File directory = new File(path);
            // The result of mkdir is ignored; writing goes ahead whether or not the directory was
            // just created.
            directory.mkdir();
            File file = new File(path + "log_location.txt");
            if (!file.exists())
            {

                file.createNewFile();
            }
            // Opened in append mode so earlier lines are kept; the finally block closes the stream
            // even when the write throws.
            FileOutputStream fw = new FileOutputStream(file, true);
            try {
                // Uses the platform line separator, so each call adds exactly one line.
                data = data + System.getProperty("line.separator");
                fw.write(data.getBytes("UTF-8"));
            } finally {
                fw.close();
            }

        }
        catch (Exception e) { Log.e("Exception", "File write failed: " + e.toString());}

    }
}
