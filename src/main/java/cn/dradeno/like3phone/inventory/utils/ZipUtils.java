/*
 * Compresses files in two ways. gzipFile streams one file into a gzip file, and addToZip appends a
 * file or a whole directory tree to a ZipOutputStream owned by the caller. gzipFile prints errors
 * and does not throw, while addToZip passes IOException to its caller.
 */
package cn.dradeno.like3phone.inventory.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
    public static void gzipFile(File source, File dest) {
        FileInputStream fis = null;
        GZIPOutputStream gos = null;
        try {
            fis = new FileInputStream(source);
            gos = new GZIPOutputStream(new FileOutputStream(dest));
            byte[] buffer = new byte[1024];
            int count;
            while ((count = fis.read(buffer)) != -1) {
                gos.write(buffer, 0, count);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed in finally. Closing the GZIPOutputStream writes the gzip
            // trailer, so dest is incomplete until then.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (gos != null) {
                try {
                    gos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

    }


    public static void addToZip(File srcFile, ZipOutputStream zos, String path)
            throws IOException {
        // A blank path puts the file at the archive root. Otherwise it nests under path, e.g. path
        // logs and a.txt give logs/a.txt on Android.
        String zipPath = path + (path.trim().length() == 0 ? "" : File.separator) + srcFile.getName();
        // The name is kept as it is; ZipOutputStream writes it in UTF-8.
        if (!srcFile.isDirectory()) {
            byte[] buf = new byte[1024 * 1024];
            int len;
            BufferedInputStream in = new BufferedInputStream(
                    new FileInputStream(srcFile), 1024 * 1024);
            ZipEntry ze = new ZipEntry(zipPath);
            zos.putNextEntry(ze);
            try {
                while ((len = in.read(buf)) != -1) {
                    zos.write(buf, 0, len);
                }
            } finally {
                in.close();
            }

            zos.flush();
            // Each file is its own entry, closed here. The stream stays open for more entries and
            // for the caller to finish.
            zos.closeEntry();
        } else {
            // Directories add no entry of their own, so an empty folder leaves nothing in the
            // archive. Children are added under the folder's name.
            File[] files = srcFile.listFiles();
            if (files != null) {
                for (File each : files) {
                    addToZip(each, zos, zipPath);
                }
            }
        }
    }
}
