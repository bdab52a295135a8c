package galvano.smscodehelper.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the rule files for import and export.
 */
public class RuleFiles {

    /**
     * The app's external files folder, which needs no storage permission.
     */
    public static File getDefaultDir(Context context) {
        // Gives null when external storage is not available.
        return context.getExternalFilesDir(null);
    }

    /**
     * Copies file into dir under the same name, making dir; false when it fails.
     */
    public static boolean copy(File file, File dir) {
        // The result is ignored; a folder that cannot be made fails below as an IOException.
        dir.mkdirs();
        try (InputStream in = new FileInputStream(file);
             OutputStream out = new FileOutputStream(new File(dir, file.getName()))) {
            byte[] buffer = new byte[8192];
            int n;
            // read gives -1 at the end, and 0 only for an empty buffer, which this one never is.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            // A missing source file also gives false.
            return false;
        }
    }
}
