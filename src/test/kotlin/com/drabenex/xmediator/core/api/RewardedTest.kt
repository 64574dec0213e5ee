/*
 * Drives the rewarded ad, and once an interstitial, end to end against StubMediationServer and
 * StubAdapter, recording every load, show and reward callback as a string in events and comparing
 * the sequence. Loads run on a StandardTestDispatcher passed in through DispatcherProvider, so
 * nothing queued runs until the scheduler is advanced. Tracking is checked through Robolectric's
 * ShadowLog, impressions through the SQLite database the SDK writes, and adapter state through the
 * server's adapters list, whose last entry belongs to the most recent load.
 */
package com.drabenex.xmediator.core.api

import android.app.Activity
import android.database.sqlite.SQLiteDatabase
import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.entities.HttpError
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.LoadError
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.api.entities.ShowError
import com.drabenex.xmediator.core.api.listeners.LoadListener
import com.drabenex.xmediator.core.api.listeners.ShowListener
import com.drabenex.xmediator.core.domain.adprovider.adrepository.utils.ShowErrors
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.segmentation.impressions.repository.room.ImpressionDatabase
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.utils.DispatcherProvider
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.stubs.StubAdapter
import com.drabenex.xmediator.stubs.StubInstance
import com.drabenex.xmediator.stubs.StubMediationServer
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class RewardedTest {
    /**
     * Work queued on it runs only when a test advances its scheduler, which lets a show land while
     * a load is still pending.
     */
    private val dispatcher = StandardTestDispatcher()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Placement "filled" lists NetA, which does not fill, then NetB at ecpm 5 with viewability
     * 1000 and tfc 2000, which does. "empty" has only the non-filling NetA, and any other id gets
     * a 404.
     */
    private val server = StubMediationServer(
        mapOf(
            "filled" to listOf(StubInstance("NetA", 2f, null, null, false), StubInstance("NetB", 5f, 1000, 2000, true)),
            "empty" to listOf(StubInstance("NetA", 2f, null, null, false)),
        )
    )
    /**
     * Shared by every callback in call order; only timedOut clears it.
     */
    private val events = mutableListOf<String>()
    private val listener = object : LoadListener, ShowListener, Rewarded.Listener {
        override fun onLoaded(result: LoadResult) { events += "loaded ${result.network} ${result.ecpm}" }
        override fun onFailedToLoad(error: LoadError, result: LoadResult?) { events += "failedToLoad $error ${result?.network}" }
        override fun onShowed() { events += "showed" }
        override fun onFailedToShow(error: ShowError) { events += "failedToShow $error" }
        override fun onClicked() { events += "clicked" }
        override fun onDismissed() { events += "dismissed" }
        override fun onImpression(impressionData: ImpressionData) { events += "impression ${impressionData.network} ${impressionData.adSpace}" }
        override fun onEarnedReward() { events += "reward" }
    }

    /**
     * Passing the test dispatcher puts the SDK's default-dispatcher work on the controlled
     * scheduler.
     */
    private fun rewarded(placementId: String) =
        Rewarded.create(RuntimeEnvironment.getApplication(), placementId, server, DispatcherProvider(dispatcher)).also {
            it.loadListener = listener
            it.showListener = listener
            it.rewardedListener = listener
        }

    private fun load(placementId: String) = rewarded(placementId).also {
        it.load(CustomProperties())
        dispatcher.scheduler.advanceUntilIdle()
    }

    /**
     * XMediatorLogger prefixes messages with "[category] ", so this keeps lines logged under
     * TRACKING whose text starts with the event and a space. The space keeps "Show" from also
     * matching "ShowFailed".
     */
    private fun tracked(event: String) = ShadowLog.getLogsForTag(XMediatorLogger.TAG).filter { it.msg.startsWith("[TRACKING] $event ") }

    @Test
    fun loadsFirstFillOfTheWaterfallAndTracksReadyChecks() {
        val rewarded = load("filled")
        // NetA reports no fill, so the first fill is NetB at 5.0.
        assertEquals(listOf("loaded NetB 5.0"), events)
        assertTrue(rewarded.isReady)
        rewarded.show(activity, null)
        // The single Show tracking line must report one ready check and none that failed.
        assertTrue(tracked("Show").single().msg.contains("readyCount: 1 notReadyCount: 0"))
    }

    @Test
    fun reportsNoFillAndRequestFailed() {
        load("empty")
        // The unknown placement makes the server answer 404, which surfaces as RequestFailed;
        // neither failure carries a result.
        load("unknown")
        assertEquals(listOf("failedToLoad NoFill null", "failedToLoad ${LoadError.RequestFailed(HttpError(404, "Unknown placement: unknown"))} null"), events)
    }

    @Test
    fun showsAndRecordsTheImpressionWithItsDuration() {
        val rewarded = load("filled")
        rewarded.show(activity, "level-end")
        server.adapters.last().click()
        server.adapters.last().close()
        // Runs what the dismiss queued before the database is read.
        dispatcher.scheduler.advanceUntilIdle()
        // Showed, impression and reward come from the adapter's show in that order, before the
        // user's click and close.
        assertEquals(listOf("loaded NetB 5.0", "showed", "impression NetB level-end", "reward", "clicked", "dismissed"), events)
        val path = RuntimeEnvironment.getApplication().getDatabasePath(ImpressionDatabase.NAME).path
        SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT placementId, adType, appAdSpace, duration FROM impressions", null).use {
                assertTrue(it.moveToFirst())
                // REWARDED is stored as the short code "rew", and the show's ad space lands in
                // appAdSpace.
                assertEquals(listOf("filled", "rew", "level-end"), (0..2).map(it::getString))
                assertTrue(!it.isNull(3))
            }
        }
        // A dismissed rewarded ad keeps its adapter, unlike the interstitial case below.
        assertTrue(!server.adapters.last().destroyed)
    }

    @Test
    fun tracksTheRewardThenTellsTheApp() {
        val rewarded = load("filled")
        rewarded.rewardedListener = object : Rewarded.Listener {
            // Counts EarnedReward tracking lines at the moment the app hears of the reward; a
            // count of 1 means tracking came first.
            override fun onEarnedReward() { events += "reward tracked: ${tracked("EarnedReward").size}" }
        }
        rewarded.show(activity, null)
        assertTrue("reward tracked: 1" in events)
    }

    @Test
    fun adapterShowFailureReachesTheAppAndReleasesTheAd() {
        val rewarded = load("filled")
        val adapter = server.adapters.last().apply { showFailure = AdapterShowError.ShowFailed(3, "NO_AD") }
        rewarded.show(activity, null)
        // The network's code 3 and name reach the app unchanged in ShowError.ShowFailed.
        assertEquals("failedToShow ${ShowError.ShowFailed(3, "NO_AD")}", events.last())
        assertTrue(adapter.destroyed)
    }

    @Test
    fun destroyIsTrackedAndDestroysTheAdapter() {
        load("filled").destroy()
        assertEquals(1, tracked("Destroyed").size)
        assertTrue(server.adapters.last().destroyed)
    }

    @Test
    fun rejectsShowsBeforeLoadWhileLoadingAndAfterUseAndLoadsAfterUse() {
        val rewarded = rewarded("filled")
        rewarded.show(activity, null)
        rewarded.load(CustomProperties())
        // The load is only queued on the test dispatcher, so this show meets the Loading state.
        rewarded.show(activity, null)
        dispatcher.scheduler.advanceUntilIdle()
        rewarded.show(activity, null)
        server.adapters.last().close()
        // After the dismiss the ad is used up: this show and the next load are both refused with
        // AlreadyUsed.
        rewarded.show(activity, null)
        rewarded.load(CustomProperties())
        assertEquals(
            listOf(
                "failedToShow NotRequested", "failedToShow Loading", "loaded NetB 5.0", "showed", "impression NetB null",
                "reward", "dismissed", "failedToShow AlreadyUsed", "failedToLoad AlreadyUsed null",
            ),
            events,
        )
    }

    @Test
    fun showTimeoutTracksOnlyFailsOrFailsAndDestroysAsToggled() {
        // Each call clears events, sets the two timeout toggles, loads a fresh ad and makes its
        // adapter silent. That way only the show timeout, fired by advanceUntilIdle, can end the
        // show.
        fun timedOut(onlyTrack: Boolean, destroy: Boolean): StubAdapter {
            events.clear()
            XMediatorToggles.isFullscreenShowTimeoutOnlyTrackEnabled = onlyTrack
            XMediatorToggles.isFullscreenShowTimeoutDestroyEnabled = destroy
            val rewarded = load("filled")
            return server.adapters.last().also {
                it.silent = true
                rewarded.show(activity, null)
                dispatcher.scheduler.advanceUntilIdle()
            }
        }
        try {
            // Track-only mode: the app hears nothing, one ShowFailed is tracked, and the adapter
            // keeps its listener and is not destroyed.
            val trackedOnly = timedOut(onlyTrack = true, destroy = true)
            assertEquals(listOf("loaded NetB 5.0"), events)
            assertEquals(1, tracked("ShowFailed").size)
            assertTrue(trackedOnly.showListener != null && !trackedOnly.destroyed)
            // Failing without destroy detaches the adapter's show listener but leaves the adapter
            // alive.
            val failed = timedOut(onlyTrack = false, destroy = false)
            assertEquals("failedToShow ${ShowErrors.SHOW_TIMEOUT}", events.last())
            assertTrue(failed.showListener == null && !failed.destroyed)
            assertTrue(timedOut(onlyTrack = false, destroy = true).destroyed)
            assertEquals("failedToShow ${ShowErrors.SHOW_TIMEOUT}", events.last())
        } finally {
            XMediatorToggles.isFullscreenShowTimeoutOnlyTrackEnabled = false
            XMediatorToggles.isFullscreenShowTimeoutDestroyEnabled = true
        }
    }

    @Test
    fun interstitialIsFullyReleasedOnDismiss() {
        // Uses the controller directly to run the same flow as an interstitial.
        val controller = Rewarded.controller(
            RuntimeEnvironment.getApplication(), "filled", server, DispatcherProvider(dispatcher), AdType.INTERSTITIAL,
        )
        controller.load(CustomProperties())
        dispatcher.scheduler.advanceUntilIdle()
        controller.show(activity, null)
        server.adapters.last().close()
        // For an interstitial, the close alone, with no scheduler advance, destroys the adapter
        // and clears loadedAd.
        assertTrue(server.adapters.last().destroyed && controller.loadedAd == null)
    }
}
