package zaltafen.yt.util;

import java.io.File;

/**
 * Deletes files. A file path removes the file; a folder path empties the folder (all files and
 * sub-folders) and keeps the folder itself, so callers can write into it again.
 */
public class DeleteUtil {

    /** @return false when something could not be deleted. A missing path counts as deleted. */
    public static boolean delete(String path) {
        if (path == null || path.isEmpty()) {
            return true;
        }
        File file = new File(path);
        if (!file.exists()) {
            return true;
        }
        if (file.isFile()) {
            return file.delete();
        }
        boolean ok = true;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                ok &= deleteAll(child);
            }
        }
        return ok;
    }

    private static boolean deleteAll(File file) {
        boolean ok = true;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    ok &= deleteAll(child);
                }
            }
        }
        return file.delete() && ok;
    }
}
