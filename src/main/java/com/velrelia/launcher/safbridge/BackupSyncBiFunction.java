/*
 * Captures the shared state of one BackupSync pass, namely atomic counters, maps, sets, a
 * BackupSyncFunction, a LookupFunction, a LocalTree and a com.getcapacitor.m callback, so that
 * BackupSync.applyEntry can be called as a two-argument p1.p_2. Each call unboxes the first
 * argument as an int and casts the second to String, then passes them after all seventeen captured
 * values. The counters, maps and sets are held by reference, so every call on one instance sees
 * the same objects, and any change applyEntry makes to them shows up in later calls; the class
 * adds no locking of its own.
 */
package com.velrelia.launcher.safbridge;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public final class BackupSyncBiFunction implements p1.p_2 {
    public final AtomicReference reference;
    public final AtomicInteger firstCount;
    public final BackupSyncFunction function;
    public final String name;
    public final LinkedHashMap firstMap;
    public final BackupSync backupSync;
    public final ConcurrentHashMap concurrentMap;
    public final com.getcapacitor.m callback;
    public final LocalTree localTree;
    public final Set set;
    public final AtomicInteger secondCount;
    public final LinkedHashMap secondMap;
    public final LookupFunction lookup;
    public final HashSet hashSet;
    public final AtomicInteger thirdCount;
    public final AtomicInteger fourthCount;
    public final AtomicInteger fifthCount;

    /**
     * Stores each argument as given, one to one in parameter order; atomicInteger through
     * atomicInteger5 become firstCount through fifthCount.
     */
    public BackupSyncBiFunction(
            AtomicReference atomicReference,
            AtomicInteger atomicInteger,
            BackupSyncFunction backupSyncFunction,
            String str,
            LinkedHashMap linkedHashMap,
            BackupSync backupSync,
            ConcurrentHashMap concurrentHashMap,
            com.getcapacitor.m callback,
            LocalTree localTree,
            Set set,
            AtomicInteger atomicInteger2,
            LinkedHashMap linkedHashMap2,
            LookupFunction lookupFunction,
            HashSet hashSet,
            AtomicInteger atomicInteger3,
            AtomicInteger atomicInteger4,
            AtomicInteger atomicInteger5) {
        this.reference = atomicReference;
        this.firstCount = atomicInteger;
        this.function = backupSyncFunction;
        this.name = str;
        this.firstMap = linkedHashMap;
        this.backupSync = backupSync;
        this.concurrentMap = concurrentHashMap;
        this.callback = callback;
        this.localTree = localTree;
        this.set = set;
        this.secondCount = atomicInteger2;
        this.secondMap = linkedHashMap2;
        this.lookup = lookupFunction;
        this.hashSet = hashSet;
        this.thirdCount = atomicInteger3;
        this.fourthCount = atomicInteger4;
        this.fifthCount = atomicInteger5;
    }

    @Override
    public final Object a(Object obj, Object obj2) {
        // A null first argument throws NullPointerException during unboxing, and a non-Integer
        // throws ClassCastException.
        int intValue = (Integer) obj;
        String str = (String) obj2;
        // The order must match applyEntry's parameter list exactly: the seventeen fields in
        // declaration order, then the int and the string.
        return BackupSync.applyEntry(
                this.reference,
                this.firstCount,
                this.function,
                this.name,
                this.firstMap,
                this.backupSync,
                this.concurrentMap,
                this.callback,
                this.localTree,
                this.set,
                this.secondCount,
                this.secondMap,
                this.lookup,
                this.hashSet,
                this.thirdCount,
                this.fourthCount,
                this.fifthCount,
                intValue,
                str);
    }
}
