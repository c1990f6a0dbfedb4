/*
 * Wraps Guava Files calls and java.io deletion in helpers that report failure as a return value
 * instead of throwing. Reading gives an empty string for a missing file or a read error, and the
 * writes return false on IOException. The delete, clear and copy helpers walk directories
 * recursively.
 */
package cn.dradeno.like3phone.inventory.utils;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

public class FileUtils {
    public static String readFileToString(File f) {
        String result = "";
        if (f.isFile()) {
            try {
                result = Files.toString(f, Charsets.UTF_8);
            } catch (IOException e) {
            }
        }
        return result;
    }

    public static boolean writeBytes(File outputFile, byte[] data) {
        boolean flag = true;
        try {
            Files.write(data, outputFile);
        } catch (IOException e) {
            flag = false;
        }
        return flag;
    }

    public static boolean writeString(File outputFile, String data) {
        boolean flag = true;
        try {
            Files.write(data, outputFile, Charset.forName("UTF-8"));
        } catch (IOException e) {
            flag = false;
        }
        return flag;
    }

    public static boolean deleteRecursively(File f) {
        boolean result = true;
        // A path that does not exist counts as deleted and returns true.
        if (f.exists()) {
            if (f.isDirectory()) {
                // hasSubFailed stays true only while every child has been deleted. Because &&
                // short-circuits, the remaining children are not tried after the first failure,
                // and the directory itself is kept.
                boolean hasSubFailed = true;
                File[] subFiles = f.listFiles();
                if (subFiles != null) {
                    for (File subFile : subFiles) {
                        hasSubFailed = hasSubFailed && deleteRecursively(subFile);
                    }
                }
                result = hasSubFailed && f.delete();
            } else {
                result = f.delete();
            }
        }
        return result;

    }

    /**
     * Empties dir but keeps it, deleting each subdirectory after its contents. Delete results are
     * ignored.
     */
    public static void clearDirectory(File dir) {
        if (dir.exists()) {
            File[] subFils = dir.listFiles();
            // listFiles returns null when dir is not a directory or cannot be listed, and dir
            // itself is then deleted.
            if (subFils == null) {
                dir.delete();
            } else {
                for (File each : subFils) {
                    if (each.isDirectory()) {
                        clearDirectory(each);
                    }
                    each.delete();
                }
            }
        }
    }

    public static boolean copyFile(File src, File dest) {
        // A directory src is copied into a new folder named after it, e.g. copyFile(/x/logs, /y)
        // fills /y/logs. For a file src, dest is the target file path.
        return copyInternal(src, dest, true);

    }

    private static boolean copyInternal(File src, File dest, boolean createSubFolder) {
        if (src.isDirectory()) {
            if (!dest.exists() && !dest.mkdirs()) {
                return false;
            }
            if (createSubFolder) {
                File subFolder = new File(dest, src.getName());
                if (!subFolder.exists() && !subFolder.mkdirs()) {
                    return false;
                }
                dest = subFolder;
            }
            String[] subs = src.list();
            if (subs != null) {
                for (String each : subs) {
                    File subSrcFile = new File(src, each);
                    File subDestFile = new File(dest, each);
                    // Nested calls pass false, so children go straight into the folder just made.
                    // Their results are not checked, so a directory copy returns true once its
                    // folders exist.
                    copyInternal(subSrcFile, subDestFile, false);

                }
            }

        } else {
            File parent = dest.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                return false;
            }
            try {
                Files.copy(src, dest);
                return true;
            } catch (IOException e) {
                return false;
            }
        }
        return true;
    }
}
