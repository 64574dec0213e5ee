/*
 * Checks the close delay and the show timeout against virtual time on a StandardTestDispatcher,
 * counting callback runs in runs.
 */
package com.drabenex.xmediator.core.domain.fullscreen

import com.drabenex.xmediator.core.domain.tracking.TrackingEventType
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.utils.DispatcherProvider
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FullscreenTimersTest {
    private val dispatcher = StandardTestDispatcher()
    private val dispatchers = DispatcherProvider(dispatcher)
    private var runs = 0

    /**
     * advanceTimeBy runs tasks due strictly before the new time, and runCurrent then runs those
     * due exactly at it, so advance(5000) fires a 5000 ms timer.
     */
    private fun advance(ms: Long) {
        dispatcher.scheduler.advanceTimeBy(ms)
        dispatcher.scheduler.runCurrent()
    }

    @Test
    fun closeDelayIsReleasedOnceByTheRequiredEvents() {
        val delay = FullscreenCloseDelay(AdType.REWARDED, dispatchers)
        delay.receivedEvents += TrackingEventType.Impression
        // Impression alone does not release a rewarded close delay.
        delay.run(5000) { runs++ }
        assertEquals(0, runs)
        // As the controller does when the reward arrives
        delay.receivedEvents += TrackingEventType.EarnedReward
        delay.runPending()
        delay.runPending()
        // Two releases plus the 5000 ms timer still run the action only once.
        advance(6000)
        assertEquals(1, runs)
    }

    @Test
    fun closeDelayIsReleasedByTfcOrNotHeldAtAll() {
        FullscreenCloseDelay(AdType.REWARDED, dispatchers).run(5000) { runs++ }
        // With no events the action waits for the full tfc: 4999 ms runs nothing, and one more
        // millisecond runs it.
        advance(4999)
        assertEquals(0, runs)
        advance(1)
        assertEquals(1, runs)
        // A null tfc, or an interstitial that has seen a click, runs at once, bringing runs to 3
        // without advancing.
        FullscreenCloseDelay(AdType.REWARDED, dispatchers).run(null) { runs++ }
        FullscreenCloseDelay(AdType.INTERSTITIAL, dispatchers).apply { receivedEvents += TrackingEventType.Click }.run(5000) { runs++ }
        assertEquals(3, runs)
    }

    @Test
    fun showTimeoutFiresUnlessAnEventArrivesFirst() {
        ShowTimeout(AdType.REWARDED, 3000, dispatchers).setTimeout { runs++ }
        // Tracking SHOW cancels this timeout, so runs ends at 1, not 11.
        ShowTimeout(AdType.REWARDED, 3000, dispatchers).apply { setTimeout { runs += 10 } }.track(ShowTimeout.Event.SHOW)
        advance(2999)
        assertEquals(0, runs)
        advance(1)
        assertEquals(1, runs)
    }
}
