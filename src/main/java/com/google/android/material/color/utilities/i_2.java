package com.google.android.material.color.utilities;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by name, case-sensitive, so zip entries come out in a stable order. a is the
 * selector the constructor receives; ZipUtil passes 2, and every value sorts the same way.
 */
public final class i_2 implements Comparator<File> {
    public final int a;

    public i_2(int i) {
        this.a = i;
    }

    @Override
    public final int compare(File x, File y) {
        return x.getName().compareTo(y.getName());
    }
}
