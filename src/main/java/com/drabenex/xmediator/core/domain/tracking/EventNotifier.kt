/*
 * Tracking here only writes to the SDK log. track puts the event type, this notifier's uuid, a
 * payload from EventPayloadFactory, the ad space, the details and any non-null extras into one
 * INFO line. Viewer events go out at DEBUG. EventPayloadFactory stamps every payload with the
 * shared clock and adds load fields only when a load result is given.
 */
package com.drabenex.xmediator.core.domain.tracking

import com.drabenex.xmediator.core.domain.core.TimeProvider
import com.drabenex.xmediator.core.domain.fullscreen.TrackingDetails
import com.drabenex.xmediator.core.domain.waterfall.entities.result.LoadResult
import com.drabenex.xmediator.core.utils.getNetworkName
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.Level
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.x3mads.android.xmediator.core.debuggingsuite.eventviewer.domain.ViewerEvent

enum class TrackingEventType { Show, ShowFailed, Impression, Click, Dismiss, EarnedReward, Destroyed }

class EventPayloadFactory(private val clock: TimeProvider) {
    /**
     * Without a load result the payload is just {timestamp=…}.
     */
    fun build(loadResult: LoadResult? = null): Map<String, Any?> = mapOf("timestamp" to clock.now()) +
        loadResult?.let {
            // The network name comes through getNetworkName rather than a field read directly.
            mapOf("lid" to it.lifecycle.id, "placementId" to it.placementId, "network" to it.getNetworkName(), "ecpm" to it.ecpm)
        }.orEmpty()
}

/** Reports tracking and event-viewer events, with their payloads, to the SDK log. */
class EventNotifier(val uuid: String, val eventPayloadFactory: EventPayloadFactory) {
    private val category = Category("TRACKING")

    /**
     * The uuid parameter, not the field, names the viewer event.
     */
    fun notifyViewerEvent(uuid: String, lifecycleId: String?, type: ViewerEvent.Type, payload: Map<String, Any?>) {
        XMediatorLogger.log(category, Level.DEBUG) { ViewerEvent(uuid, lifecycleId, type, payload).toString() }
    }

    /**
     * A Destroyed event has no details or ad space, and its load result may be null.
     */
    fun trackDestroyed(loadResult: LoadResult?) = track(TrackingEventType.Destroyed, loadResult, null, null)

    fun trackEarnedReward(loadResult: LoadResult, details: TrackingDetails, adSpace: String?) =
        track(TrackingEventType.EarnedReward, loadResult, details, adSpace)

    /**
     * filterNotNull drops null extras, such as absent timings. The rest are joined with ", ".
     */
    fun track(type: TrackingEventType, loadResult: LoadResult?, details: TrackingDetails?, adSpace: String?, vararg extras: Any?) {
        XMediatorLogger.log(category, Level.INFO) {
            "$type ($uuid) ${eventPayloadFactory.build(loadResult)} adSpace: $adSpace $details ${extras.filterNotNull().joinToString()}"
        }
    }
}
