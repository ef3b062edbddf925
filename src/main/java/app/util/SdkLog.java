package app.util;

import android.content.Context;
import android.util.Log;

import app.calls.log.Monitor;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

/**
 * The SDK's log: logcat lines under the caller's tag, and CSV dumps in the app's files folder.
 */
public class SdkLog {

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void debug(Class<?> cls, String message) {
        Log.d(cls.getSimpleName(), message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void logException(String tag, Throwable t) {
        Log.w(tag, t);
    }

    /**
     * Appends the rows (their cells joined by ';') to the file name + ".csv"; a new file starts
     * with the header line.
     */
    public static void writeCsv(String filename, String header, List<String[]> data) {
        Context context = Monitor.getAppContext();
        if (context == null) {
            return;
        }
        File file = new File(context.getFilesDir(), filename + ".csv");
        boolean isNew = !file.exists();
        try (FileWriter writer = new FileWriter(file, true)) {
            if (isNew) {
                writer.write(header + "\n");
            }
            for (String[] row : data) {
                writer.write(String.join(";", row) + "\n");
            }
        } catch (IOException e) {
            logException("RO.Log2", e);
        }
    }
}
