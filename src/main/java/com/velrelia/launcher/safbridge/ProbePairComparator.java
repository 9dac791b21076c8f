/*
 * Ranks the ProbeKey held in each argument's a field 0 when it lists file names and 1 otherwise,
 * as ProbeKeyComparator does, and returns what i_2.l gives for the two ranks.
 */
package com.velrelia.launcher.safbridge;

import f1.c_2;
import h0.i_2;

import java.util.Collection;
import java.util.Comparator;

/**
 * Orders probe keys that list file names ahead of those that do not.
 */
public final class ProbePairComparator<T> implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        // Each argument must be a c_2 whose a field is a ProbeKey, or these casts throw.
        Collection fileNames = ((Documents.ProbeKey)((c_2)a).a).getFileNames();
        Integer first;
        if (fileNames != null && !fileNames.isEmpty()) {
            first = 0;
        } else {
            first = 1;
        }

        fileNames = ((Documents.ProbeKey)((c_2)b).a).getFileNames();
        Integer second;
        if (fileNames != null && !fileNames.isEmpty()) {
            second = 0;
        } else {
            second = 1;
        }

        return i_2.l(first, second);
    }
}
