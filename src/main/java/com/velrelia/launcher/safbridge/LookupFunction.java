/*
 * Binds two context objects so a routine can be passed as a callback that takes either one or two
 * arguments. apply(key, times) ignores mode and always records times through HltbDataset, treating
 * the fields as a map and a cache. invoke(argument) uses mode: mode 1 decodes a thumbnail from a
 * file descriptor, and any other value builds a backup entry path from three strings.
 */
package com.velrelia.launcher.safbridge;

import java.io.FileDescriptor;
import java.util.HashMap;
import java.util.Map;

import callbacks.BinaryFunction;
import callbacks.UnaryFunction;

public final class LookupFunction implements BinaryFunction, UnaryFunction {
    // Selects which routine invoke(Object) calls.
    public final int mode;
    public final Object map;
    public final Object cache;

    public LookupFunction(Object map, Object cache, int mode) {
        this.mode = mode;
        this.map = map;
        this.cache = cache;
    }

    @Override
    public Object apply(Object key, Object times) {
        return HltbDataset.recordTimesForIndices((Map) this.map, (HashMap) this.cache, (String) key, (HltbDataset.HltbTimes) times);
    }

    @Override
    public Object invoke(Object argument) {
        switch (this.mode) {
            case 1:
                return Thumbnails.ThumbnailTask.decodeFromDescriptor((Thumbnails.ThumbnailTask) this.map, (Thumbnails) this.cache, (FileDescriptor) argument);
            default:
                return BackupSync.buildEntryPath((String) this.map, (String) this.cache, (String) argument);
        }
    }

}
