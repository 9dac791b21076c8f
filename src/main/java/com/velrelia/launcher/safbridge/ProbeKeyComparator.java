/*
 * Ranks each of two Documents.ProbeKey values 0 when it lists file names and 1 when the list is
 * null or empty, then hands both ranks to i_2.l.
 */
package com.velrelia.launcher.safbridge;

import h0.i_2;

import java.util.Collection;
import java.util.Comparator;

public final class ProbeKeyComparator<T> implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        // An argument that is null or not a ProbeKey throws at this cast.
        Collection fileNames = ((Documents.ProbeKey)a).getFileNames();
        Integer first;
        if (fileNames != null && !fileNames.isEmpty()) {
            first = 0;
        } else {
            first = 1;
        }

        fileNames = ((Documents.ProbeKey)b).getFileNames();
        Integer second;
        if (fileNames != null && !fileNames.isEmpty()) {
            second = 0;
        } else {
            second = 1;
        }

        return i_2.l(first, second);
    }
}
