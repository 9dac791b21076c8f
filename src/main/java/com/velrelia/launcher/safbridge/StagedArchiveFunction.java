/*
 * Binds five context values so one object can serve as either a two-argument or a one-argument
 * callback for unrelated routines, without a mode field. apply(title, times) reads the fields as
 * an HltbDataset, a list, two linked maps and a hash map for title matching. invoke(file) reads
 * the same fields as a StagedArchives instance, a path string, a plugin call, a JSArray and a
 * string for handling one staged file.
 */
package com.velrelia.launcher.safbridge;

import com.getcapacitor.JSArray;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import callbacks.BinaryFunction;
import callbacks.UnaryFunction;

public final class StagedArchiveFunction implements BinaryFunction, UnaryFunction {
    public final Object owner;
    public final Serializable path;
    public final Object call;
    public final Object array;
    public final Serializable map;

    public StagedArchiveFunction(Object owner, Serializable path, Object call, Object array, Serializable map) {
        this.owner = owner;
        this.path = path;
        this.call = call;
        this.array = array;
        this.map = map;
    }

    /**
     * This succeeds only when the fields were built with the HltbDataset types. Otherwise the
     * casts throw ClassCastException, and the same holds for invoke() with the StagedArchives
     * types.
     */
    @Override
    public Object apply(Object title, Object times) {
        return HltbDataset.matchTitleCandidates((HltbDataset) this.owner, (ArrayList) this.path, (LinkedHashMap) this.call, (LinkedHashMap) this.array, (HashMap) this.map, (String) title, (HltbDataset.HltbTimes) times);
    }

    @Override
    public Object invoke(Object file) {
        return StagedArchives.handleStagedFile((StagedArchives) this.owner, (String) this.path, (com.getcapacitor.PluginCall) this.call, (JSArray) this.array, (String) this.map, (File) file);
    }

}
