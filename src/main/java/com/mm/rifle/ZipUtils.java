/*
 * Writes a file or directory tree into a ZipOutputStream that the caller opens and finishes. I/O
 * errors are logged rather than thrown, so the walk goes on past a failed file and may leave a
 * partial entry.
 */
package com.mm.rifle;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils
{
    public static void addToZip(File file, ZipOutputStream zos, String basePath, boolean baseFolder)
    {
        byte[] buffer = new byte[2048];
        FileInputStream in;
        int read;
        if (file.isFile())
        {
            in = null;
            try {
                // An empty basePath names the entry after the file itself, and file data is copied
                // in 2048-byte chunks.
                zos.putNextEntry(new ZipEntry(TextUtils.isEmpty(basePath) ? file.getName() : basePath));
                in = new FileInputStream(file);
                while ((read = in.read(buffer)) != -1)
                    zos.write(buffer, 0, read);
            }
            catch (IOException e)
            {
                RifleLogger.logThrowable(e);
            }
            finally {
                try {
                    if (in != null) {in.close(); }
                    zos.closeEntry();

                }
                catch (IOException e) {
                    RifleLogger.logThrowable(e);
                }
            }
        }
        else
        {
            File[] children = file.listFiles();
            if (children != null && children.length != 0)
            {
                // With baseFolder, each child is named basePath + "/" + its name, so
                // addToZip(crash, zos, "crash", true) stores crash/a.txt. Without it, every file
                // keeps only its bare name at any depth, which flattens the tree.
                for (File child : children)
                    if (baseFolder)
                        addToZip(child, zos, basePath + "/" + child.getName(), true);
                    else
                        addToZip(child, zos, child.getName(), false);

            }
            else if (baseFolder) {
                // An empty directory is kept as a "basePath/" folder entry, and only when
                // baseFolder is true.
                try {
                    zos.putNextEntry(new ZipEntry(basePath + "/"));
                    zos.closeEntry();
                } catch (IOException e) {
                    RifleLogger.logThrowable(e);
                }
            }
        }
    }
}
