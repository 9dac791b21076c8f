package com.velrelia.launcher.safbridge

import android.os.Process
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * A fixed pool of daemon worker threads that take waiting tasks in most-wanted-first order.
 */
class ThumbnailLane(
    name: String,
    workers: Int,
    threadPriority: Int,
) {
    private val lock = ReentrantLock()
    private val hasWork = lock.newCondition()
    private val waiting = ArrayList<Task>()
    private var nextSequence = 0L

    init {
        repeat(workers) { index ->
            Thread({
                // setThreadPriority applies to the calling thread, so it must run inside the
                // worker.
                Process.setThreadPriority(threadPriority)
                // If run() throws, this worker thread ends and the pool has one fewer thread.
                // Daemon threads never hold the process open.
                while (true) take().run()
            }, "$name-${index + 1}").apply { isDaemon = true }.start()
        }
    }

    private fun take(): Task = lock.withLock {
        // Waiting in a loop covers spurious wakeups.
        while (waiting.isEmpty()) hasWork.await()
        // This is a linear scan per take. The `!!` cannot fail because the list is non-empty here.
        waiting.minWithOrNull(MOST_WANTED_FIRST)!!.also { waiting.remove(it) }
    }

    val size: Int
        get() = lock.withLock { waiting.size }

    /** Remove and hand back the least-wanted waiting task, or null when none is waiting. */
    fun pollLeastWanted(): Task? = lock.withLock {
        // The maximum is the highest rank, and among equals the oldest stamp.
        val least = waiting.maxWithOrNull(MOST_WANTED_FIRST) ?: return@withLock null
        waiting.remove(least)
        least
    }

    /** Removes a task that has not been taken yet. False means it is no longer waiting. */
    fun remove(task: Task): Boolean = lock.withLock { waiting.remove(task) }

    /** Gives a waiting task a new rank and a fresh recency stamp. False means it is no longer waiting. */
    fun rerank(task: Task, rank: Int): Boolean = lock.withLock {
        if (waiting.contains(task)) {
            task.rank = rank
            // The fresh stamp lets the task win ties against tasks stamped earlier.
            task.sequence = ++nextSequence
            true
        } else {
            false
        }
    }

    /** Enqueue with a fresh recency stamp: later means more recently declared wanted. */
    fun submit(task: Task, rank: Int) = lock.withLock {
        task.rank = rank
        task.sequence = ++nextSequence
        waiting.add(task)
        // Each submit wakes one worker, matching one added task.
        hasWork.signal()
    }

    /** A queued unit of work: run() performs it, abandon() settles it when it will not run. */
    abstract class Task(val requestId: String) : Runnable {
        internal var rank = 0 // set on submission and rerank
        internal var sequence = 0L // recency stamp; higher means more recent

        /** Settle a task that will not run. */
        abstract fun abandon(reason: String)
    }

    private companion object {
        /** Lowest rank first; among equal ranks, the most recently stamped first. */
        val MOST_WANTED_FIRST: Comparator<Task> = compareBy<Task> { it.rank }
            .thenByDescending { it.sequence }
    }
}
