package com.velrelia.launcher.safbridge

import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

/**
 * The shared lifecycle of one download. The phases form a one-way door:
 * [WRITING] may cancel onto [CANCELLED]; cancellation loses only a CAS race against
 * [beginCommit], which is also the only way onto [COMMITTING]. During the commit
 * tail there is no transition away, so a late cancel changes nothing and reports
 * loss to its caller.
 */
class ActiveDownload {

    enum class Phase { WRITING, CANCELLED, COMMITTING, COMPLETED }

    /**
     * Starts in WRITING. Every transition below is a compareAndSet out of one expected phase.
     */
    private val phase = AtomicReference(Phase.WRITING)

    val isCancelled: Boolean get() = phase.get() == Phase.CANCELLED

    /** Enters the commit tail; throws if cancellation has already been won. */
    fun beginCommit() {
        // This CAS and the one in cancel race on WRITING, so exactly one of them wins.
        if (!phase.compareAndSet(Phase.WRITING, Phase.COMMITTING)) {
            throw TransferCancelledException()
        }
    }

    /** Completes the download. Only a committing download can be completed. */
    fun complete() {
        // Throws IllegalStateException if beginCommit did not succeed first, or if complete is
        // called twice.
        check(phase.compareAndSet(Phase.COMMITTING, Phase.COMPLETED))
        partialUri = null
        partialIdentity = null
    }

    /**
     * Asks to stop. Returns true only when this call moved a writing download to
     * cancelled; false means the download was no longer writing.
     */
    fun cancel(): Boolean = phase.compareAndSet(Phase.WRITING, Phase.CANCELLED)

    @Throws(TransferCancelledException::class)
    fun checkNotCancelled() {
        // COMMITTING does not throw, so a cancel that lost the race never interrupts the commit
        // tail.
        if (phase.get() == Phase.CANCELLED) throw TransferCancelledException()
    }

    /**
     * The in-flight temp file of this download and its source identity; cleared when
     * the download completes.
     */
    @Volatile var partialUri: String? = null
        private set

    @Volatile var partialIdentity: String? = null
        private set

    fun ownPartial(uri: String, partialIdentity: String? = null) {
        this.partialUri = uri
        // An omitted identity resets to null rather than keeping the previous one.
        this.partialIdentity = partialIdentity
    }

    /** Latch that signals the end of this download. */
    val finished = CountDownLatch(1)
}
