/*
 * Logs timing milestones for rendering one navigated page to logcat, each stamped with time since
 * the navigation started and since its state arrived. stateReceived opens a Session that replaces
 * any earlier one. The milestone methods then log at most once per session, and only for a
 * matching page. Element, resource, button and host durations are folded into per-key Stats under
 * one lock until the first draw ends, when firstDrawEnd logs the summaries. Tokens carry the
 * session identity and transition id, so durations that finish after a newer session has started
 * are discarded.
 */
package com.example.autonica

import android.os.SystemClock
import android.util.Log
import java.util.Locale

internal object ComposeTimingTracker {
    private const val TAG = "AUTONICA_COMPOSE_TIMING"

    /** Above this, an individual operation is listed separately to reveal per-item outliers. */
    private const val SLOW_OPERATION_NANOS = 20_000_000L // 20ms

    /**
     * Guards the session's flags and maps. session is also volatile, so firstDrawStart and
     * resourceStart can read it without the lock.
     */
    private val lock = Any()
    @Volatile
    private var session: Session? = null

    /**
     * Handed out by buttonStart and hostStart. lastNanos advances on every checkpoint, so each
     * checkpoint measures only the interval since the previous one.
     */
    data class OperationToken(
        val transitionId: Long,
        val sessionIdentity: Any,
        val kind: String,
        val name: String,
        val instanceId: Int,
        val callIndex: Int,
        val createdNanos: Long,
        var lastNanos: Long
    )

    /**
     * startedNanos is the default start time that resourceEnd measures from.
     */
    data class ResourceToken(
        val transitionId: Long,
        val page: String,
        val sessionIdentity: Any,
        val startedNanos: Long
    )

    /** Aggregated cost for one element type, resource operation, or button/host operation. */
    private data class Stats(var count: Int = 0, var totalNanos: Long = 0, var maxNanos: Long = 0)

    /**
     * One instance per stateReceived call. Each boolean flag makes its milestone log only the
     * first time it is reached.
     */
    private class Session(
        val timing: NavigationTiming,
        val page: String,
        val stateReceivedNanos: Long
    ) {
        /**
         * A fresh object compared by reference, so a token from a replaced session is rejected
         * even if the transition id repeats.
         */
        val identity = Any()
        var rootStarted = false
        var rootApplied = false
        var elementTreeStarted = false
        var drawStarted = false
        var drawFinished = false
        var layoutSeen = false
        var frameSeen = false
        /**
         * Set on every recorded element; firstDrawStart uses it to measure the gap to drawing.
         */
        var lastElementRecordedNanos: Long? = null
        val elements = linkedMapOf<String, Stats>()
        val resources = linkedMapOf<String, Stats>()
        val buttonOperations = linkedMapOf<String, Stats>()
        val hostOperations = linkedMapOf<String, Stats>()
        // Per (instance identity + name) invocation counters.
        val buttonCalls = linkedMapOf<Pair<Int, String>, Int>()
        val hostCalls = linkedMapOf<Pair<Int, String>, Int>()
    }

    /**
     * Replaces any current session without summarizing it, so stats not yet reported by
     * firstDrawEnd are lost.
     */
    fun stateReceived(timing: NavigationTiming, page: String) {
        val received = SystemClock.elapsedRealtimeNanos()
        synchronized(lock) { session = Session(timing, page, received) }
        // Zero means that state delivery itself is the start of measured work.
        log(timing, page, "STATE_RECEIVED", received, received)
    }

    fun rootCompositionStart(page: String) {
        val current = synchronized(lock) {
            // Yields null, and so returns, when there is no session, the page differs, or the root
            // already started.
            session?.takeIf { it.page == page }?.takeIf { !it.rootStarted }?.also { it.rootStarted = true }
        } ?: return
        logNow(current, "ROOT_COMPOSITION_START")
    }

    fun rootCompositionApplied(page: String) {
        val current = synchronized(lock) {
            session?.takeIf { it.page == page }?.takeIf { !it.rootApplied }?.also { it.rootApplied = true }
        } ?: return
        logNow(current, "ROOT_COMPOSITION_APPLIED")
    }

    fun recordElement(type: String, name: String?, durationNanos: Long) {
        var first = false
        val current = synchronized(lock) {
            // Has no page check: elements count toward whichever session is active until its first
            // draw ends. The return leaves recordElement from inside the inline synchronized
            // block.
            val active = session?.takeIf { !it.drawFinished } ?: return
            first = !active.elementTreeStarted
            active.elementTreeStarted = true
            add(active.elements.getOrPut(type) { Stats() }, durationNanos)
            // This is the time of recording, not a duration.
            active.lastElementRecordedNanos = SystemClock.elapsedRealtimeNanos()
            active
        }
        // Logging happens outside the lock. first is true only for the call that set
        // elementTreeStarted.
        if (first) logNow(current, "ELEMENT_TREE_START")
        if (durationNanos >= SLOW_OPERATION_NANOS) {
            logNow(current, "SLOW_OPERATION operation=ELEMENT_COMPOSE type=$type name=\"${name.orEmpty()}\" durationMs=${ms(durationNanos)}")
        }
    }

    fun firstLayout(page: String) {
        val current = synchronized(lock) {
            session?.takeIf { it.page == page }?.takeIf { !it.layoutSeen }?.also { it.layoutSeen = true }
        } ?: return
        logNow(current, "FIRST_LAYOUT")
    }

    fun firstDrawStart(page: String) {
        // Read without the lock, before the locked claim of drawStarted below. An element recorded
        // at 100ms and a draw at 130ms log durationMs=30.000.
        val early = session?.takeIf { it.page == page }
        val previousElementEnd = early?.lastElementRecordedNanos
        if (early != null && previousElementEnd != null && !early.drawStarted) {
            logNow(early, "GAP_SUMMARY operation=LAST_ELEMENT_TO_FIRST_DRAW durationMs=${ms(SystemClock.elapsedRealtimeNanos() - previousElementEnd)}")
        }
        val current = synchronized(lock) {
            session?.takeIf { it.page == page }?.takeIf { !it.drawStarted }?.also { it.drawStarted = true }
        } ?: return
        logNow(current, "FIRST_DRAW_START")
    }

    fun firstDrawEnd(page: String) {
        val current = synchronized(lock) {
            // Setting drawFinished also stops further element, button and host recording for this
            // session.
            session?.takeIf { it.page == page }?.takeIf { !it.drawFinished }?.also { it.drawFinished = true }
        } ?: return
        logNow(current, "FIRST_DRAW_END")
        logNow(current, "ELEMENT_TREE_END")
        // Iterates under the lock because resourceEnd does not check drawFinished and can still
        // add to resources.
        synchronized(lock) {
            current.elements.forEach { (type, stats) ->
                logNow(current, "ELEMENT_SUMMARY type=$type ${stats.text()}")
            }
            current.resources.forEach { (operation, stats) ->
                logNow(current, "RESOURCE_SUMMARY operation=$operation ${stats.text()}")
            }
            current.buttonOperations.forEach { (operation, stats) ->
                logNow(current, "BUTTON_OPERATION_SUMMARY operation=$operation ${stats.text()}")
            }
            current.hostOperations.forEach { (operation, stats) ->
                logNow(current, "HOST_SUMMARY operation=$operation ${stats.text()}")
            }
            // Invocation counters cover the whole session; report totals plus repeated instances.
            logInvocationSummary(current, "BUTTON", current.buttonCalls)
            logInvocationSummary(current, "HOST", current.hostCalls)
        }
    }

    fun firstFrame(page: String) {
        val current = synchronized(lock) {
            session?.takeIf { it.page == page }?.takeIf { !it.frameSeen }?.also { it.frameSeen = true }
        } ?: return
        logNow(current, "FIRST_FRAME_CALLBACK")
    }

    /**
     * Needs only an active session, with no page or draw check. Returns null when no session
     * exists.
     */
    fun resourceStart(): ResourceToken? {
        val current = session ?: return null
        return ResourceToken(current.timing.id, current.page, current.identity, SystemClock.elapsedRealtimeNanos())
    }

    fun buttonStart(name: String, instance: Any) = operationStart("BUTTON", name, instance)

    fun hostStart(name: String, instance: Any) = operationStart("HOST", name, instance)

    /**
     * With a token created at 0ms, checkpoint A at 5ms records 5ms and checkpoint B at 12ms
     * records 7ms.
     */
    fun checkpoint(token: OperationToken?, operation: String) {
        token ?: return
        val now = SystemClock.elapsedRealtimeNanos()
        recordTokenOperation(token, operation, now - token.lastNanos)
        token.lastNanos = now
    }

    fun measuredOperation(token: OperationToken?, operation: String, startedNanos: Long) {
        token ?: return
        recordTokenOperation(token, operation, SystemClock.elapsedRealtimeNanos() - startedNanos)
    }

    /**
     * The default uses the token's start time. The 0 fallback applies only to a null token, which
     * returns at once.
     */
    fun resourceEnd(token: ResourceToken?, operation: String, operationStartedNanos: Long = token?.startedNanos ?: 0) {
        token ?: return
        val duration = SystemClock.elapsedRealtimeNanos() - operationStartedNanos
        val current = synchronized(lock) {
            val active = session ?: return
            // Drops the duration when a newer session has replaced the one the token was taken
            // from.
            if (active.identity !== token.sessionIdentity || active.timing.id != token.transitionId) return
            add(active.resources.getOrPut(operation) { Stats() }, duration)
            active
        }
        if (duration >= SLOW_OPERATION_NANOS) logNow(current, "SLOW_OPERATION operation=$operation durationMs=${ms(duration)}")
    }

    private fun operationStart(kind: String, name: String, instance: Any): OperationToken? {
        // Calls are keyed by identity hash plus name, so repeated use of the same object under the
        // same name increments one counter.
        val instanceId = System.identityHashCode(instance)
        var callIndex = 0
        val current = synchronized(lock) {
            val active = session?.takeIf { !it.drawFinished } ?: return null
            val calls = if (kind == "BUTTON") active.buttonCalls else active.hostCalls
            val key = instanceId to name
            // The first call for a key gets 1, the second gets 2, and so on. The value is stored
            // in the token for slow-operation logs.
            callIndex = (calls[key] ?: 0) + 1
            calls[key] = callIndex
            active
        }
        val now = SystemClock.elapsedRealtimeNanos()
        return OperationToken(current.timing.id, current.identity, kind, name, instanceId, callIndex, now, now)
    }

    private fun recordTokenOperation(token: OperationToken, operation: String, durationNanos: Long) {
        val current = synchronized(lock) {
            val active = session ?: return
            // Unlike resourceEnd, this also drops durations recorded after the first draw has
            // finished.
            if (active.identity !== token.sessionIdentity || active.timing.id != token.transitionId || active.drawFinished) return
            val target = if (token.kind == "BUTTON") active.buttonOperations else active.hostOperations
            add(target.getOrPut(operation) { Stats() }, durationNanos)
            active
        }
        if (durationNanos >= SLOW_OPERATION_NANOS) {
            logNow(current, "SLOW_OPERATION operation=$operation kind=${token.kind} name=\"${token.name}\" instance=${token.instanceId} call=${token.callIndex} durationMs=${ms(durationNanos)}")
        }
    }

    /**
     * For {(1,"a")=3, (2,"a")=1} it logs uniqueInstances=2 totalCalls=4 repeatedInstances=1
     * maxCalls=3. An empty map gives all zeros.
     */
    private fun logInvocationSummary(current: Session, kind: String, calls: Map<Pair<Int, String>, Int>) {
        val instances = calls.size
        val totalCalls = calls.values.sum()
        // Instances invoked more than once.
        val repeatedInstances = calls.values.count { it > 1 }
        val maxCallsPerInstance = calls.values.maxOrNull() ?: 0
        logNow(
            current,
            "${kind}_INVOCATION_SUMMARY uniqueInstances=$instances totalCalls=$totalCalls " +
                "repeatedInstances=$repeatedInstances maxCalls=$maxCallsPerInstance"
        )
    }

    /**
     * Every session log line shares this pair of offsets: from the navigation start and from the
     * state's arrival.
     */
    private fun logNow(current: Session, message: String) {
        val now = SystemClock.elapsedRealtimeNanos()
        log(current.timing, current.page, message, now, current.stateReceivedNanos)
    }

    private fun log(
        timing: NavigationTiming,
        page: String,
        message: String,
        now: Long,
        stateReceivedNanos: Long
    ) {
        // "+…ms" is measured from timing.startedNanos and sinceStateMs from the state's receipt.
        // For STATE_RECEIVED the second one is zero.
        Log.i(
            TAG,
            "transition=${timing.id} page=\"$page\" $message " +
                "+${ms(now - timing.startedNanos)}ms sinceStateMs=${ms(now - stateReceivedNanos)}"
        )
    }

    /**
     * count, total and max are mutated in place and must be called while holding the lock.
     */
    private fun add(stats: Stats, durationNanos: Long) {
        stats.count += 1
        stats.totalNanos += durationNanos
        stats.maxNanos = maxOf(stats.maxNanos, durationNanos)
    }

    private fun Stats.text(): String =
        "count=$count totalMs=${ms(totalNanos)} maxMs=${ms(maxNanos)}"

    /**
     * Locale.US keeps the decimal point a dot, so 1_500_000 nanoseconds prints as "1.500".
     */
    private fun ms(nanos: Long): String =
        String.format(Locale.US, "%.3f", nanos / 1_000_000.0)
}
