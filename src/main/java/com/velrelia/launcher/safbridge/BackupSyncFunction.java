/*
 * Holds the captured arguments of BackupSync.applyResult and exposes them as the one-argument
 * p1.l_2 invoke(Object). These are a target object, an AtomicLong, two AtomicReferences, two
 * strings, the BackupSync, two AtomicIntegers and two plain ints. The argument is unboxed to
 * boolean and passed last, after the eleven captured values in field order.
 */
package com.velrelia.launcher.safbridge;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class BackupSyncFunction implements p1.l_2 {

    public final Object target;

    public final AtomicLong counter;

    public final AtomicReference firstReference;

    public final String firstText;

    public final AtomicReference secondReference;

    public final BackupSync backupSync;

    public final String secondText;

    public final AtomicInteger firstCount;

    /**
     * firstNumber and secondNumber are copied as ints at construction, so later changes at the
     * creating site never reach applyResult, unlike the shared atomics.
     */
    public final int firstNumber;

    public final int secondNumber;

    public final AtomicInteger secondCount;

    public BackupSyncFunction(
            Object target,
            AtomicLong atomicLong,
            AtomicReference atomicReference,
            String str,
            AtomicReference atomicReference2,
            BackupSync backupSync,
            String str2,
            AtomicInteger atomicInteger,
            int firstNumber,
            int secondNumber,
            AtomicInteger atomicInteger2) {
        this.target = target;
        this.counter = atomicLong;
        this.firstReference = atomicReference;
        this.firstText = str;
        this.secondReference = atomicReference2;
        this.backupSync = backupSync;
        this.secondText = str2;
        this.firstCount = atomicInteger;
        this.firstNumber = firstNumber;
        this.secondNumber = secondNumber;
        this.secondCount = atomicInteger2;
    }

    @Override
    public final Object invoke(Object obj) {
        // A null argument throws NullPointerException on unboxing, and a non-Boolean throws
        // ClassCastException.
        boolean booleanValue = (Boolean) obj;
        return BackupSync.applyResult(
                this.target,
                this.counter,
                this.firstReference,
                this.firstText,
                this.secondReference,
                this.backupSync,
                this.secondText,
                this.firstCount,
                this.firstNumber,
                this.secondNumber,
                this.secondCount,
                booleanValue);
    }
}
