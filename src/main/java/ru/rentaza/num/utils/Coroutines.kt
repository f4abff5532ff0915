/*
 * Groups coroutines under string names, giving each name a lazily built scope on the IO dispatcher
 * with a supervisor root. Launched jobs are recorded per name so callers can check activity,
 * cancel, drop the name, or wait for active jobs with an optional timeout.
 */
package ru.rentaza.num.utils

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

object Coroutines {
    private data class Entry(
        val root: Job,
        val scope: CoroutineScope,
        val jobs: CopyOnWriteArrayList<Job>
    )

    private val entries = ConcurrentHashMap<String, Entry>()

    // One scope per name, created on first use
    @Synchronized
    private fun entryFor(name: String, dispatcher: CoroutineDispatcher = Dispatchers.IO): Entry =
        entries.getOrPut(name) {
            /**
             * A supervisor, so one failing job leaves the root, and later jobs under this name,
             * running.
             */
            val root = SupervisorJob()
            Entry(root, CoroutineScope(dispatcher + root), CopyOnWriteArrayList())
        }

    fun launch(name: String, fn: suspend () -> Unit): Job {
        val e = entryFor(name)
        // The job is a child of the entry's root, which is what lets cancel and remove reach it.
        val job = e.scope.launch { fn() }
        e.jobs.add(job)
        return job
    }


    fun running(name: String): Boolean =
        entries[name]?.jobs?.any { it.isActive } ?: false

    fun cancel(name: String) {
        entries[name]?.let { e ->
            e.root.cancelChildren()
            // The entry and its root stay, so later launches under this name reuse the same scope.
            e.jobs.clear()
        }
    }

    fun remove(name: String) {
        entries.remove(name)?.let { e ->
            e.root.cancelChildren()
            e.jobs.clear()
        }
    }

    suspend fun join(name: String, timeoutMs: Long? = null) {
        // Only jobs active at this moment are awaited; jobs launched afterwards are not.
        val list = entries[name]?.jobs?.filter { it.isActive } ?: return
        if (list.isEmpty()) return
        // On timeout withTimeoutOrNull returns null, so join simply returns and the jobs keep
        // running.
        if (timeoutMs == null) list.joinAll() else withTimeoutOrNull(timeoutMs.toDuration(DurationUnit.MILLISECONDS)) { list.joinAll() }
    }

    fun joinBlocking(name: String, timeoutMs: Long? = null) =
        runBlocking { join(name, timeoutMs) }
}
