/*
 * Exposes a rewarded ad to the app by forwarding every property and call to one
 * FullscreenAdController. The companion's controller() builds that controller with its
 * collaborators: one wall clock shared by all the timing parts, an EventNotifier, a Room-backed
 * ImpressionRecorder, a supervisor scope for notifier work, and one AdProviderService used both
 * directly and through ShowableResolver. Each create call builds a new controller, database handle
 * and scope.
 */
package com.drabenex.xmediator.core.api

import android.app.Activity
import android.content.Context
import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.listeners.LoadListener
import com.drabenex.xmediator.core.api.listeners.ShowListener
import com.drabenex.xmediator.core.domain.adprovider.AdProviderService
import com.drabenex.xmediator.core.domain.core.TimeProvider
import com.drabenex.xmediator.core.domain.fullscreen.FullscreenAdController
import com.drabenex.xmediator.core.domain.fullscreen.ShowableResolver
import com.drabenex.xmediator.core.domain.segmentation.impressions.ImpressionRecorder
import com.drabenex.xmediator.core.domain.segmentation.impressions.repository.room.ImpressionDatabase
import com.drabenex.xmediator.core.domain.segmentation.impressions.repository.room.ImpressionRoomRepository
import com.drabenex.xmediator.core.domain.tracking.AdNotifierConfig
import com.drabenex.xmediator.core.domain.tracking.AdNotifierProvider
import com.drabenex.xmediator.core.domain.tracking.EventNotifier
import com.drabenex.xmediator.core.domain.tracking.EventPayloadFactory
import com.drabenex.xmediator.core.domain.waterfall.WaterfallSource
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.utils.DispatcherProvider
import com.drabenex.xmediator.core.utils.LoadStopWatch
import com.drabenex.xmediator.core.utils.logging.AdTypeLogger
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/** A rewarded ad for one placement: load it, check isReady, show it once. */
class Rewarded internal constructor(private val controller: FullscreenAdController) {
    /**
     * The app implements this to hear that the user earned the reward.
     */
    interface Listener {
        fun onEarnedReward()
    }

    /**
     * Delegates to the controller's property, so reads and writes go straight through and Rewarded
     * keeps no copy.
     */
    var loadListener: LoadListener? by controller::loadListener
    var showListener: ShowListener? by controller::showListener
    var rewardedListener: Listener? by controller::rewardedListener
    /**
     * Asks the controller on every read and caches nothing.
     */
    val isReady: Boolean get() = controller.isReady

    fun load(customProperties: CustomProperties) = controller.load(customProperties)

    fun show(activity: Activity, adSpace: String?) = controller.show(activity, adSpace)

    fun destroy() = controller.destroy()

    companion object {
        // The public entry uses a default DispatcherProvider. The internal overload lets a caller
        // supply its own dispatchers.
        fun create(context: Context, placementId: String, waterfallSource: WaterfallSource) =
            create(context, placementId, waterfallSource, DispatcherProvider())

        internal fun create(context: Context, placementId: String, waterfallSource: WaterfallSource, dispatchers: DispatcherProvider) =
            Rewarded(controller(context, placementId, waterfallSource, dispatchers, AdType.REWARDED))

        // The controller with its real collaborators
        internal fun controller(
            context: Context,
            placementId: String,
            waterfallSource: WaterfallSource,
            dispatchers: DispatcherProvider,
            adType: AdType,
        ): FullscreenAdController {
            // This one clock goes to the payload factory, the recorder, the notifier provider and
            // the stopwatch, so all their timestamps come from the same source.
            val clock = TimeProvider(System::currentTimeMillis)
            // The random id names this controller's notifier, and EventNotifier.track puts it in
            // every tracking line.
            val eventNotifier = EventNotifier(UUID.randomUUID().toString(), EventPayloadFactory(clock))
            // Database queries run on the default dispatcher that was passed in.
            val dao = ImpressionDatabase.build(context, dispatchers.default).impressionDao()
            val impressionStore = ImpressionRecorder(ImpressionRoomRepository(dao), clock)
            // A SupervisorJob keeps one failed impression write from cancelling the others. The
            // scope is not tied to the controller, so writes can finish after it.
            val notifierScope = CoroutineScope(SupervisorJob() + dispatchers.default)
            // The same instance goes to ShowableResolver and to the controller, so both see a
            // single per-placement buffer.
            val adProviderService = AdProviderService(waterfallSource)
            return FullscreenAdController(
                UUID.randomUUID().toString(),
                placementId,
                adType,
                dispatchers,
                AdTypeLogger(adType),
                AdNotifierProvider(clock, eventNotifier, AdNotifierConfig(impressionStore, notifierScope)),
                ShowableResolver(placementId, adType, adProviderService),
                eventNotifier,
                LoadStopWatch(clock),
                adProviderService,
            )
        }
    }
}
