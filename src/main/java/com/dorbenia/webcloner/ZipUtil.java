/*
 * Writes a directory tree into a zip file, one entry per regular file, named by its path relative
 * to the root with '/' separators. The children of each directory are sorted with
 * FileNameComparator before being written. Directories get no entries of their own, so empty ones
 * are not kept.
 */
package com.dorbenia.webcloner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** 常规的本地目录压缩工具。 */
public abstract class ZipUtil {

    /** 把 {@code dir} 整个目录压缩成 {@code dest} zip 文件，覆盖同名文件。 */
    public static void zip(File dir, File dest) throws IOException {
        File parent = dest.getParentFile();
        if (parent != null) parent.mkdirs();
        // FileOutputStream truncates an existing dest, and the finally closes the stream even when
        // a file fails, leaving a partial archive.
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(dest));
        try {
            addToZip(dir, dir, zos);
        } finally {
            zos.close();
        }
    }

    public static void addToZip(File base, File f, ZipOutputStream zos) throws IOException {
        File[] files = f.listFiles();
        // An unreadable directory is skipped without error.
        if (files == null) return;
        ArrayList<File> list = new ArrayList<File>();
        Collections.addAll(list, files);
        list.sort(new FileNameComparator(2));
        for (File child : list) {
            if (child.isDirectory()) {
                addToZip(base, child, zos);
            } else {
                String name = base.toPath().relativize(child.toPath()).toString().replace(File.separatorChar, '/');
                zos.putNextEntry(new ZipEntry(name));
                FileInputStream fis = new FileInputStream(child);
                try {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = fis.read(buf)) != -1) zos.write(buf, 0, n);
                } finally {
                    fis.close();
                }
                zos.closeEntry();
            }
        }
    }
}
