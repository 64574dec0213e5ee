/*
 * Tracks one loaded ad's show. Every notify or track call becomes an EventNotifier.track line
 * carrying the current TrackingDetails, the load result with any impression revenue, the ad space
 * and the AdTimings. trackImpression also starts an insert into the impression store on the config
 * scope. trackDismiss starts a duration update that first joins that insert, so the update finds
 * the row. AdNotifierProvider only bundles the clock, notifier and config the controller needs to
 * build notifiers.
 */
package com.drabenex.xmediator.core.domain.tracking

import com.drabenex.xmediator.core.api.entities.ShowError
import com.drabenex.xmediator.core.domain.core.TimeProvider
import com.drabenex.xmediator.core.domain.fullscreen.TrackingDetails
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterImpressionInfo
import com.drabenex.xmediator.core.domain.segmentation.impressions.ImpressionStore
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallLoaded
import java.util.UUID
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Where impressions are recorded, and the scope that writes them beyond the controller's life. */
class AdNotifierConfig(val impressionStore: ImpressionStore, val scope: CoroutineScope)

/**
 * Bundles the clock, notifier and config that are shared by each AdNotifier a controller creates.
 */
class AdNotifierProvider(val clock: TimeProvider, val eventNotifier: EventNotifier, val config: AdNotifierConfig)

/** Counters of one load; the check times are since the timings were created. */
class AdTimings(val clock: TimeProvider = TimeProvider(System::currentTimeMillis)) {
    /**
     * Captured once at construction. The ready-check durations are measured from this point.
     */
    val createdAt = clock.now().toDuration(DurationUnit.MILLISECONDS)
    var readyCount = 0
    var notReadyCount = 0
    var invalidShowCount = 0
    var firstReadyCheck: Duration? = null
    var lastReadyCheck: Duration? = null

    override fun toString() = "readyCount: $readyCount notReadyCount: $notReadyCount invalidShowCount: " +
        "$invalidShowCount firstReadyCheck: $firstReadyCheck lastReadyCheck: $lastReadyCheck"
}

/** Tracks one loaded ad's show, with the timings and latencies it holds, and records its impression. */
class AdNotifier(
    val waterfallResponse: WaterfallLoaded,
    val eventsNotifier: EventNotifier,
    val clock: TimeProvider,
    private val timings: AdTimings?,
    private val config: AdNotifierConfig,
) {
    /**
     * AdNotifier only reads these latency fields. They are written from outside.
     */
    var loadLatency: Long? = null
    var loadedAt: Long? = null
    /**
     * Stays 0 until notifyShow sets it.
     */
    var showRequestedAt = 0L
    var showLatency: Long? = null
    var adSpace: String? = null
    var impressionInfo: AdapterImpressionInfo? = null
    private var impressionId: String? = null
    private var impressionAt: Long? = null
    private var recording: Job? = null

    /**
     * Gives ms since the impression: one tracked at 10_000 and read at 13_500 gives 3500. It is
     * null before any impression.
     */
    val displayedTime: Long? get() = impressionAt?.let { clock.now() - it }

    fun notifyShow(adSpace: String?) {
        // Stored before tracking, so the show event and every later event carry the ad space.
        this.adSpace = adSpace
        showRequestedAt = clock.now()
        track(TrackingEventType.Show)
    }

    fun notifyShowFailed(showError: ShowError) = track(TrackingEventType.ShowFailed, showError)

    fun trackClick() = track(TrackingEventType.Click)

    fun trackDismiss() {
        track(TrackingEventType.Dismiss)
        // A dismissal without an impression records no duration.
        val id = impressionId ?: return
        val duration = displayedTime ?: return
        // Captured before launching, so this update waits for the insert of this impression.
        val insert = recording
        config.scope.launch {
            insert?.join()
            config.impressionStore.updateDuration(id, duration)
        }
    }

    fun trackImpression(info: AdapterImpressionInfo?): String {
        // A new id per impression. A second trackImpression replaces the id, so the dismissal
        // updates only the latest one.
        val id = UUID.randomUUID().toString()
        impressionId = id
        impressionInfo = info
        impressionAt = clock.now()
        // The impression id is passed as an extra so the tracking line carries it.
        track(TrackingEventType.Impression, id)
        val loadResult = waterfallResponse.loadResult().withImpressionInfo(info)
        recording = config.scope.launch {
            // The store needs a Float, so a missing ecpm is recorded as 0f. adSpace is whatever
            // notifyShow set, or null.
            config.impressionStore.addImpression(id, loadResult.placementId, loadResult.adType, loadResult.ecpm ?: 0f, adSpace)
        }
        return id
    }

    private fun track(type: TrackingEventType, vararg extras: Any) {
        // Takes a snapshot of the timings at the moment of the call.
        val details = TrackingDetails(showLatency, displayedTime, loadLatency)
        val loadResult = waterfallResponse.loadResult().withImpressionInfo(impressionInfo)
        // timings goes last among the extras. A null value is dropped when EventNotifier formats
        // the line.
        eventsNotifier.track(type, loadResult, details, adSpace, *extras, timings)
    }
}
