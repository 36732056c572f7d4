/*
 * Static helpers for the launcher: directory creation and recursive deletion, a blocking text
 * download, UTF-8 stream reading, capitalization, decimal size formatting and a readable device
 * name. fetchText runs readStream on a worker thread and polls a shared status flag until it
 * changes, and getDeviceName builds on capitalize. The three static fields hold process-wide state
 * that this file leaves at its defaults.
 */
package ru.caldebex.launcher;

import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

public class LauncherUtils {

    public static File cacheDir = null;
    public static GpuType gpuType = GpuType.NONE;
    public static String renderer = null;

    enum GpuType {
        NONE,
        ADRENO,
        POWERVR,
        OTHER
    }

    public static void ensureDirectory(File f) {
        if (!f.exists())
            f.mkdirs();
    }

    public static void deleteRecursively(File f)
    {
        // Children are removed first because File.delete fails on a non-empty directory; each
        // delete result is ignored.
        if (f.isDirectory())
            for (File child : f.listFiles())
                deleteRecursively(child);
        f.delete();
    }

    public static String fetchText(final String url) throws Exception {
        final IntHolder status = new IntHolder(); // 0 - в процессе, 1 - готово, 2 - ошибка

        final StringHolder result = new StringHolder();

        status.value = 0;
        result.value = "";

        // The read runs on its own thread while the caller sleeps in 30 ms steps, so the call
        // still blocks until the download ends.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    result.value = readStream(new URL(url).openStream());
                    status.value = 1;
                } catch (final IOException e) {
                    e.printStackTrace();
                    status.value = 2;
                }
            }
        }).start();

        while (status.value == 0)
            Thread.sleep(30);

        // A failing URL, connection or read ends here.
        if (status.value == 2)
            throw new Exception("URL data error!");

        return result.value;
    }

    /**
     * Throws a read error after closing the stream. Line breaks become '\n', with one after the
     * last line.
     */
    public static String readStream(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        InputStreamReader isr = new InputStreamReader(is, StandardCharsets.UTF_8);
        try (BufferedReader br = new BufferedReader(isr, 8192)) {
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    public static String capitalize(String str) {
        if (str == null || str.length() == 0)
            return "";

        char first = str.charAt(0);
        // Only the first character changes; a first character with no upper-case form, such as a
        // digit, comes back unchanged.
        if (Character.isUpperCase(first))
            return str;
        else
            return Character.toUpperCase(first) + str.substring(1);
    }

    public static String formatSize(long bytes) {
        if (-1000 < bytes && bytes < 1000)
            return bytes + " B";

        // The iterator starts on 'k', since reaching here means at least 1000 bytes; each division
        // by 1000 advances one unit.
        CharacterIterator ci = new StringCharacterIterator("kMGTPE");
        // The 999,950 limit moves up a unit whenever one decimal would round to 1000.0: 999,999
        // becomes 999 with 'M', printing "1.0 MB", while 999,949 stays in 'k' as "999.9 kB".
        while (bytes <= -999_950 || bytes >= 999_950) {
            bytes /= 1000;
            ci.next();
        }
        // E.g. 1,500,000 leaves the loop as 1500 with 'M', giving "1.5 MB", using the default
        // locale's decimal separator.
        return String.format("%.1f %cB", bytes / 1000.0, ci.current());
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER,
            model = Build.MODEL;
        // The comparison is case-sensitive: manufacturer "acme" with model "X1" yields "Acme X1".
        if (model.startsWith(manufacturer))
            return capitalize(model);
        else
            return capitalize(manufacturer) + " " + model;
    }

}
