/*
 * Reads and writes whole files, mostly under the "mrgs" folder of the app's files dir that
 * getPastboardPath returns. Errors are logged and swallowed: reads give null and writes just stop.
 * Callers learn of a failed write only from the log.
 */
package games.my.mrgs.utils;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files of the library, kept under the app's files dir.
 */
public final class MRGSFileManager {
    private MRGSFileManager() {}

    /**
     * The library's folder, ending with a separator; created when missing.
     */
    public static String getPastboardPath() {
        File folder = new File(MRGService.getAppContext().getFilesDir(), "mrgs");
        // A failed mkdirs is only logged. The path is still returned, and a later write into it
        // will fail and log too.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            MRGSLog.error("MRGSFileManager couldn't create " + folder);
        }
        return folder.getPath() + File.separator;
    }

    /**
     * The file's bytes, or null when it is missing or can't be read.
     */
    public static byte[] readFile(String path) {
        File file = new File(path);
        // A missing path or a directory gives null without logging.
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } catch (IOException e) {
            MRGSLog.error("MRGSFileManager couldn't read " + path, e);
            return null;
        }
    }

    public static void writeFile(byte[] data, String path) {
        // FileOutputStream replaces any existing content, and the parent folder must already
        // exist.
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(data);
        } catch (IOException e) {
            MRGSLog.error("MRGSFileManager couldn't write " + path, e);
        }
    }
}
