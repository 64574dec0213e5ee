/*
 * Delays a fullscreen ad's dismissal until the tracking events it needs have arrived, or until tfc
 * ms have passed. run either invokes the block at once or parks it and starts a timer. runPending
 * runs a parked block once, whether the timer calls it or another caller does. receivedEvents is
 * filled from outside, and run reads it only at the moment it is called.
 */
package com.drabenex.xmediator.core.domain.fullscreen

import com.drabenex.xmediator.core.domain.tracking.TrackingEventType
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.utils.DispatcherProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Holds a dismissal back until the required events arrive, at most tfc ms. */
class FullscreenCloseDelay(adType: AdType, dispatchers: DispatcherProvider) {
    var job: Job? = null
    var pendingDismiss: (() -> Unit)? = null
    val receivedEvents: MutableSet<TrackingEventType> = mutableSetOf()

    // Empty means any first event suffices
    val requiredEvents: Set<TrackingEventType> =
        if (adType == AdType.REWARDED) setOf(TrackingEventType.Impression, TrackingEventType.EarnedReward) else emptySet()
    val scope = CoroutineScope(SupervisorJob() + dispatchers.default)

    fun run(tfc: Long?, block: () -> Unit) {
        // For REWARDED both Impression and EarnedReward are required, so {Impression} alone still
        // holds the dismissal back. For other ad types any one received event lets it through.
        val received = if (requiredEvents.isEmpty()) receivedEvents.isNotEmpty() else receivedEvents.containsAll(requiredEvents)
        // A null tfc means there is no delay to wait for, so the dismissal runs at once.
        if (tfc == null || received) return block()
        pendingDismiss = block
        // The timer runs on the default dispatcher, so a block it releases runs off the caller's
        // thread.
        job = scope.launch {
            delay(tfc)
            runPending()
        }
    }

    @Synchronized
    fun runPending() {
        // Taking the block and clearing it under the lock means the timer and another caller
        // cannot both run it.
        val block = pendingDismiss ?: return
        pendingDismiss = null
        // When an event arrives first, cancelling the job stops the timer from calling runPending
        // again later.
        job?.cancel()
        job = null
        block()
    }
}
