/*
 * Watches a show for an answer. setTimeout starts a timer on the default dispatcher; if it runs
 * out, the timer logs a warning naming the ad type and calls the block. Any call to track before
 * then cancels it.
 */
package com.drabenex.xmediator.core.domain.fullscreen

import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.utils.DispatcherProvider
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Calls the timeout block after timeout ms unless the adapter answers the show first. */
class ShowTimeout(private val adType: AdType, private val timeout: Long, dispatchers: DispatcherProvider) {
    /**
     * track treats every event the same, so which one arrives does not matter.
     */
    enum class Event { SHOW, IMPRESSION, FAIL_SHOW, CLICK, DISMISS, EARN_REWARD }

    private val scope = CoroutineScope(SupervisorJob() + dispatchers.default)
    private var job: Job? = null

    fun setTimeout(block: () -> Unit) {
        job = scope.launch {
            delay(timeout)
            XMediatorLogger.warning(Category("SHOW_TIMEOUT")) { "${adType.longName} show got no answer in $timeout ms" }
            // The block runs on a default-dispatcher thread, not on the caller's.
            block()
        }
    }

    // Any event is an answer
    @Suppress("UNUSED_PARAMETER")
    fun track(event: Event) {
        // Does nothing if there is no timer or it has already fired.
        job?.cancel()
        job = null
    }
}
