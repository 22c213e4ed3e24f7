package com.dorbenia.webcloner;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by name, case-sensitive, so zip entries come out in a stable order. kind is the
 * selector the constructor receives; ZipUtil passes 2, and every value sorts the same way.
 */
public final class FileNameComparator implements Comparator<File> {
    public final int kind;

    public FileNameComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(File x, File y) {
        return x.getName().compareTo(y.getName());
    }
}
