/*
 * Runs the lifecycle of one fullscreen ad (interstitial or rewarded), from load through show to
 * dismissal, failure or destroy. Every public call and adapter callback first passes a StateAction
 * through advance, which moves the shared state machine or rejects the call. load resolves a
 * showable ad on a background coroutine. On fill, onAdLoaded builds the AdNotifier and installs
 * the callback objects. show hands the ad to the adapter, optionally guarded by a ShowTimeout and
 * a FullscreenCloseDelay. AdapterShowCallback and RewardCallback turn adapter events into listener
 * calls and tracking, and releaseResources tears everything down.
 */
package com.drabenex.xmediator.core.domain.fullscreen

import android.app.Activity
import com.drabenex.xmediator.core.api.Rewarded
import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.entities.HttpError
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.LoadError
import com.drabenex.xmediator.core.api.entities.ShowError
import com.drabenex.xmediator.core.api.listeners.LoadListener
import com.drabenex.xmediator.core.api.listeners.ShowListener
import com.drabenex.xmediator.core.domain.StateMachine
import com.drabenex.xmediator.core.domain.adprovider.AdProviderService
import com.drabenex.xmediator.core.domain.adprovider.adrepository.utils.ShowErrors
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterImpressionInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.mediation.adapters.Showable
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardListener
import com.drabenex.xmediator.core.domain.rewarded.states.FullscreenStateMachine
import com.drabenex.xmediator.core.domain.rewarded.states.LoadState
import com.drabenex.xmediator.core.domain.rewarded.states.StateAction
import com.drabenex.xmediator.core.domain.tracking.AdNotifier
import com.drabenex.xmediator.core.domain.tracking.AdNotifierProvider
import com.drabenex.xmediator.core.domain.tracking.AdTimings
import com.drabenex.xmediator.core.domain.tracking.EventNotifier
import com.drabenex.xmediator.core.domain.tracking.TrackingEventType
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.domain.waterfall.entities.result.LoadFailure
import com.drabenex.xmediator.core.domain.waterfall.entities.result.LoadResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.LoadResultConverter
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallLoaded
import com.drabenex.xmediator.core.utils.DispatcherProvider
import com.drabenex.xmediator.core.utils.LoadStopWatch
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.getNetworkName
import com.drabenex.xmediator.core.utils.logging.AdTypeLogger
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.Level
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.x3mads.android.xmediator.core.debuggingsuite.eventviewer.domain.ViewerEvent
import java.util.UUID
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * One controller serves one ad instance; uuid and placementId identify it in viewer events and log
 * messages.
 */
internal class FullscreenAdController(
    val uuid: String,
    val placementId: String,
    private val adType: AdType,
    private val dispatchers: DispatcherProvider,
    private val adTypeLogger: AdTypeLogger,
    private val adNotifierProvider: AdNotifierProvider,
    private val resolveShowableAd: ShowableResolver,
    private val notifierService: EventNotifier,
    private val loadPerceivedStopWatch: LoadStopWatch,
    private val adProviderService: AdProviderService,
) {
    /**
     * Used only for the XMediatorLogger warnings raised in checkNullableWarnings.
     */
    private val logCategory = Category("FULLSCREEN")
    /**
     * Public listeners are invoked with safe calls throughout, so leaving one null silently drops
     * those events.
     */
    var loadListener: LoadListener? = null
    var showListener: ShowListener? = null
    var rewardedListener: Rewarded.Listener? = null
    /**
     * Stored by show and later copied into ImpressionData and the null-warning messages.
     */
    var adSpace: String? = null
    /**
     * Assigned only in onAdLoaded, after the Fill transition succeeds; set back to null by
     * releaseResources and by handleShowFailed.
     */
    var loadedAd: LoadedAd? = null
    /**
     * Created once per fill in onAdLoaded; while it is null, impressions get a random id from
     * generateImpressionId instead of a tracked one.
     */
    private var adNotifier: AdNotifier? = null
    /**
     * A fresh AdTimings is made on each accepted load and is shared with the AdNotifier, so ready
     * checks and invalid-show counts recorded here end up in its tracking.
     */
    private var timings: AdTimings? = null
    /**
     * The four handlers given here report rejected load and show calls to the listeners; the
     * machine's current state is read and written directly by advance and isReady.
     */
    private val stateMachine = FullscreenStateMachine(
        ::notifyLoadErrorAlreadyUsed,
        { onShowAlreadyUsed() },
        { onShowNotRequested() },
        { onShowLoading() },
    )

    /**
     * Recreated on every accepted show, and only when the closeDelay toggle is on; when it is
     * null, dismissals are handled immediately.
     */
    private var closeDelay: FullscreenCloseDelay? = null
    /**
     * Set by startShowTimeout; adapter callbacks feed it events through track, and it stays null
     * when the timeout toggle is off.
     */
    private var showTimeout: ShowTimeout? = null
    /**
     * SupervisorJob keeps one failed child from cancelling the scope; releaseResources and
     * handleShowFailed cancel it, after which coroutines launched in it do not run.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatchers.default)

    init {
        // Creation is announced to the event viewer with a null lifecycle id, because nothing has
        // been loaded yet.
        logInfo { createdMessage() }
        notifierService.notifyViewerEvent(
            notifierService.uuid,
            null,
            ViewerEvent.Type.Created,
            notifierService.eventPayloadFactory.build(),
        )
    }

    /**
     * Unlike the other two rejection handlers, this one leaves invalidShowCount unchanged; it
     * passes a null response, so the log line has no network description.
     */
    private fun onShowAlreadyUsed() {
        val showError = ShowError.AlreadyUsed
        logShowError(showError, null)
        showListener?.onFailedToShow(showError)
    }

    private fun onShowNotRequested() {
        // timings exists only after an accepted load, so a show rejected before any load is not
        // counted.
        timings?.let { it.invalidShowCount++ }
        val showError = ShowError.NotRequested
        logShowError(showError, null)
        showListener?.onFailedToShow(showError)
    }

    private fun onShowLoading() {
        timings?.let { it.invalidShowCount++ }
        val showError = ShowError.Loading
        logShowError(showError, null)
        showListener?.onFailedToShow(showError)
    }

    /**
     * The getter has side effects: every read updates the ready or not-ready counters and the
     * check timestamps in timings.
     */
    val isReady: Boolean
        get() {
            val machine = stateMachine.machine
            val isStateReady = machine.isBypassed || machine.currentState == LoadState.Ready

            // With the toggle on, a Ready state alone is not enough. For example, state Ready with
            // an adapter reporting not ready gives false and increments notReadyCount.
            val ready = if (XMediatorToggles.fullscreenCheckAdapterIsReady) {
                val isAdapterReady = loadedAd?.isReady() ?: false
                isStateReady && isAdapterReady
            } else {
                isStateReady
            }

            timings?.let {
                if (ready) it.readyCount++ else it.notReadyCount++
                if (it.firstReadyCheck == null) {
                    it.firstReadyCheck = it.clock.now().toDuration(DurationUnit.MILLISECONDS) - it.createdAt
                }
                it.lastReadyCheck = it.clock.now().toDuration(DurationUnit.MILLISECONDS) - it.createdAt
            }
            return ready
        }

    fun load(customProperties: CustomProperties) {
        logInfo { loadCalledMessage() }

        // A rejected load returns quietly here; the report comes from the state machine's handler.
        if (!advance(StateAction.Load)) return

        // Starting the perceived-load stopwatch here makes onAdLoaded's loadLatency span the whole
        // resolution, including the coroutine hop.
        loadPerceivedStopWatch.startTime = loadPerceivedStopWatch.clock.now()
        notifierService.notifyViewerEvent(
            notifierService.uuid,
            null,
            ViewerEvent.Type.Loading,
            notifierService.eventPayloadFactory.build(),
        )
        timings = AdTimings()
        // Resolution runs on dispatchers.default, so onAdLoaded and the load listener callbacks
        // run on that coroutine rather than on the caller's thread.
        scope.launch {
            val result = resolveShowableAd.resolve(customProperties)
            if (result is Either.Success) {
                onAdLoaded(result.value)
            } else if (result is Either.Error) {
                // Only NoFill and RequestFailed are reported; any other error value reaches no
                // listener here.
                val loadFailure = result.error
                if (loadFailure is LoadFailure.NoFill) {
                    notifyNoFill(loadFailure.loadResult)
                } else if (loadFailure is LoadFailure.RequestFailed) {
                    notifyRequestFailed(loadFailure.httpError)
                }
            }
        }
    }

    fun show(activity: Activity, adSpace: String?) {
        logInfo { showCalledMessage(adSpace) }

        // The Show transition is taken before readiness is known; if the ad turns out unusable, a
        // FailedToShow transition follows below.
        if (!advance(StateAction.Show)) return

        // adSpace is stored before notifyShow so that impression data built later carries the same
        // value.
        this.adSpace = adSpace
        adNotifier?.notifyShow(adSpace)
        if (XMediatorToggles.closeDelay) {
            // Create only if FT is on
            closeDelay = FullscreenCloseDelay(adType, dispatchers)
        }

        val ad = loadedAd
        if (ad != null && ad.isReady()) {
            // The timeout is armed before the adapter's show call so that it covers the show call
            // itself.
            startShowTimeout()
            loadedAd?.show(activity, adSpace)
            return
        }

        // Reached when no ad was stored or the adapter reports not ready; the failure is tracked,
        // reported as NoLongerAvailable and followed by a full release.
        if (!advance(StateAction.FailedToShow)) return
        val showError = ShowError.NoLongerAvailable
        adNotifier?.notifyShowFailed(showError)
        showListener?.onFailedToShow(showError)
        releaseResources()
    }

    /**
     * The timeout exists only when the toggle is on and an ad is loaded; its callback captures
     * that specific ad instance.
     */
    private fun startShowTimeout() {
        val ad = loadedAd
        if (XMediatorToggles.fullscreenShowTimeoutHandler && ad != null) {
            val timeout = getViewErrorThreshold(ad)
            showTimeout = ShowTimeout(adType, timeout, dispatchers).apply {
                setTimeout { onShowTimeout(ad) }
            }
        }
    }

    /**
     * Track-only takes precedence: it records SHOW_TIMEOUT without changing state. Otherwise the
     * behavior toggle runs the full failure path, with the destroy toggle choosing between a full
     * release and clearing listeners only. With both toggles off, the timeout has no effect.
     */
    private fun onShowTimeout(ad: LoadedAd) {
        if (XMediatorToggles.isFullscreenShowTimeoutOnlyTrackEnabled) {
            adNotifier?.notifyShowFailed(ShowErrors.SHOW_TIMEOUT)
        } else if (XMediatorToggles.isFullscreenShowTimeoutBehaviorEnabled) {
            handleShowFailed(
                ad.waterfallResponse,
                ShowErrors.SHOW_TIMEOUT,
                XMediatorToggles.isFullscreenShowTimeoutDestroyEnabled,
            )
        }
    }

    private fun onAdLoaded(loadedAd: LoadedAd) {
        adTypeLogger.log(Level.INFO) { loadedMessage(loadedAd) }

        // If Fill is rejected, the resolved ad is neither stored nor reported to the load
        // listener.
        if (!advance(StateAction.Fill)) return

        val loadResult = loadedAd.waterfallResponse.loadResult()
        notifierService.notifyViewerEvent(
            uuid,
            loadResult.lifecycle.id,
            ViewerEvent.Type.AdReceivedFromBuffer,
            notifierService.eventPayloadFactory.build(loadResult),
        )
        val clock = adNotifierProvider.clock
        // The notifier is bound to this fill's waterfall response and to the timings of the load
        // that produced it.
        val notifier = AdNotifier(
            loadedAd.waterfallResponse,
            adNotifierProvider.eventNotifier,
            clock,
            timings,
            adNotifierProvider.config,
        )
        adNotifier = notifier
        notifier.loadLatency = loadPerceivedStopWatch.elapsed()
        notifier.loadedAt = clock.now()
        this.loadedAd = loadedAd
        // Callbacks are installed before onLoaded fires, so a show started from inside onLoaded
        // already finds them in place.
        loadedAd.showListener = AdapterShowCallback(loadedAd.waterfallResponse)
        // Reward callbacks are attached only for rewarded ads, so interstitials never reach
        // RewardCallback.
        if (adType == AdType.REWARDED) {
            this.loadedAd?.rewardListener = RewardCallback()
        }

        loadListener?.onLoaded(LoadResultConverter.toLoadResult(loadedAd.waterfallResponse.loadResult()))
    }

    /**
     * Uses the load result's viewErrorThreshold only when the viewability toggle is on and
     * viewability data exists; otherwise it returns 3000. For example, with the toggle off the
     * result is 3000 even when viewability data is present.
     */
    private fun getViewErrorThreshold(loadedAd: LoadedAd): Long {
        if (XMediatorToggles.useViewabilityOnFullscreen) {
            adTypeLogger.log(Level.DEBUG) { viewErrorMessage(loadedAd) }
            val viewability = loadedAd.waterfallResponse.loadResult().viewability
            if (viewability != null) return viewability.viewErrorThreshold
        }
        return 3000L
    }

    /**
     * The result is logged before the transition check, so a rejected NoFill still appears in the
     * log but reaches no listener.
     */
    private fun notifyNoFill(response: LoadResult) {
        adTypeLogger.log(Level.INFO) { noFillMessage(response) }

        if (!advance(StateAction.NoFill)) return

        loadListener?.onFailedToLoad(
            LoadError.NoFill,
            LoadResultConverter.toLoadResult(response),
        )
    }

    private fun notifyRequestFailed(httpError: HttpError) {
        adTypeLogger.log(Level.INFO) { requestFailedMessage(httpError) }

        if (!advance(StateAction.RequestFailed)) return

        // A failed HTTP request has no load result to convert, so null is passed alongside the
        // error.
        loadListener?.onFailedToLoad(LoadError.RequestFailed(httpError), null)
    }

    /**
     * Passed to the state machine as a handler; it reports to the listener without calling
     * advance, so it does not change state.
     */
    private fun notifyLoadErrorAlreadyUsed() {
        adTypeLogger.log(Level.ERROR) { notifyLoadErrorAlreadyUsedMessage() }

        loadListener?.onFailedToLoad(LoadError.AlreadyUsed, null)
    }

    fun destroy() {
        logInfo { destroyCalledMessage() }

        if (!advance(StateAction.Destroy)) return

        // When nothing was ever loaded, the destroy event is tracked with a null load result.
        val event = loadedAd?.waterfallResponse?.loadResult()
        notifierService.trackDestroyed(event)
        releaseResources()
    }

    private fun logInfo(message: () -> String) {
        adTypeLogger.log(Level.INFO, message)
    }

    private fun loadedMessage(loadedAd: LoadedAd) = "${adType.longName} (lid:${loadedAd.waterfallResponse.loadResult().lifecycle.id}) Loaded - ${loadedAd.waterfallResponse.loadResult().toLog()}"
    private fun createdMessage() = "${adType.longName} created for waterfall: $placementId"
    private fun loadCalledMessage() = "Called ${adType.longName}#load()"
    private fun destroyCalledMessage() = "Called ${adType.longName}#destroy()"
    private fun showCalledMessage(adSpace: String?) = "Called ${adType.longName}#show() with adSpace: $adSpace"
    private fun requestFailedMessage(httpError: HttpError) = "${adType.longName} Request Failed - Http error: ${httpError.message}"
    private fun noFillMessage(waterfallResponse: LoadResult) = "${adType.longName} (lid:${waterfallResponse.lifecycle.id}) No Fill"
    private fun notifyLoadErrorAlreadyUsedMessage() = "Cannot perform load. ${adType.longName} already used."
    private fun viewErrorMessage(loadedAd: LoadedAd) = "$adType #viewErrorThreshold ${loadedAd.waterfallResponse.loadResult().viewability?.viewErrorThreshold}"
    private fun earnedRewardMessage() = "Received rewardListener#onEarnReward"

    /**
     * ShowFailed appends the optional description with no separator, which is why logShowError
     * ends its description with a space. Example: empty description, adapterCode 5, errorName null
     * gives "<longName> show failed. Adapter code 5."
     */
    private fun showErrorMessage(showError: ShowError, description: String): String {
        return when (showError) {
            is ShowError.ShowFailed -> {
                val sb = StringBuilder()
                if (description.isNotBlank()) sb.append(description)
                sb.append("${adType.longName} show failed.")
                showError.adapterCode?.let { sb.append(" Adapter code $it.") }
                showError.errorName?.let { sb.append(" Adapter error name $it.") }
                sb.toString()
            }

            is ShowError.NotRequested -> "Cannot perform show. ${adType.longName} not requested."
            is ShowError.Loading -> "Cannot perform show. ${adType.longName} is loading."
            ShowError.AlreadyUsed -> "Cannot perform show. $description ${adType.longName} already used."
            ShowError.NoLongerAvailable -> "Cannot show failed. $description ${adType.longName} no longer available."
        }
    }

    private fun networkImpressionMessage(waterfallLoaded: WaterfallLoaded) = "(lid:${waterfallLoaded.loadResult().lifecycle.id}) Received showListener#onNetworkImpression - ${waterfallLoaded.loadResult().toLog()}"

    /**
     * These three builders take the controller explicitly because they are called from the inner
     * callback class through this@FullscreenAdController.
     */
    @Suppress("MaxLineLength")
    private fun adNotifierNullMessage(
        controller: FullscreenAdController,
        waterfallResponse: LoadResult
    ) = "(${controller.uuid}) placementId: ${waterfallResponse.placementId} adSpace: ${controller.adSpace} -- AdNotifier is null"

    @Suppress("MaxLineLength")
    private fun impressionDataNullMessage(
        controller: FullscreenAdController,
        waterfallResponse: LoadResult
    ) = "(${controller.uuid}) placementId: ${waterfallResponse.placementId} adSpace: ${controller.adSpace} -- impressionData is null"

    @Suppress("MaxLineLength")
    private fun showListenerNullMessage(
        controller: FullscreenAdController,
        waterfallResponse: LoadResult
    ) = "(${controller.uuid}) placementId: ${waterfallResponse.placementId} adSpace: ${controller.adSpace} -- showListener is null"

    @Suppress("MaxLineLength")
    private fun untrackedImpressionMessage(
        waterfallResponse: LoadResult,
        impressionId: String
    ) = "${waterfallResponse.toLog()} tracked its impression $impressionId without an adNotifier"

    private fun showedMessage(waterfallLoaded: WaterfallLoaded) = "(lid:${waterfallLoaded.loadResult().lifecycle.id}) Received showListener#onShowed"
    private fun dismissedMessage(waterfallLoaded: WaterfallLoaded) = "(lid:${waterfallLoaded.loadResult().lifecycle.id}) Received showListener#onDismissed"
    private fun failedToShowMessage(waterfallLoaded: WaterfallLoaded) = "(lid:${waterfallLoaded.loadResult().lifecycle.id}) Received showListener#onFailedToShow"
    private fun clickedMessage(waterfallLoaded: WaterfallLoaded) = "(lid:${waterfallLoaded.loadResult().lifecycle.id}) Received showListener#onClicked"

    /**
     * Cancelling the scope stops coroutines launched by load. Nulling pendingDismiss means later
     * impression or reward events can no longer trigger a held dismissal, because both checks
     * require it to be non-null.
     */
    private fun releaseResources() {
        scope.cancel()
        closeDelay?.let {
            it.job?.cancel()
            it.job = null
            it.pendingDismiss = null
            it.receivedEvents.clear()
            it.scope.cancel()
        }

        // The adapter ad is destroyed, not just detached; handleShowFailed's non-release branch
        // differs from this function only at this point.
        loadedAd?.destroy()
        loadedAd = null
    }

    private fun logShowError(showError: ShowError, waterfallResponse: LoadResult?) {
        // Example description: "(lid:L) Network: N - SubNetwork: - " when no sub-network is set; a
        // null response or missing network details gives an empty string.
        val description = waterfallResponse?.networkDetails()?.let {
            "(lid:${waterfallResponse.lifecycle.id}) " +
                "Network: ${it.network.name} - " +
                "SubNetwork: ${it.subNetwork ?: "-"} "
        } ?: ""
        adTypeLogger.log(Level.WARN) { showErrorMessage(showError, description) }
    }

    /**
     * Adapter show failures always pass shouldRelease as true; the timeout path passes the destroy
     * toggle.
     */
    private fun handleShowFailed(
        waterfallResponse: WaterfallLoaded,
        failure: ShowError.ShowFailed,
        shouldRelease: Boolean
    ) {
        if (!advance(StateAction.FailedToShow)) return
        adNotifier?.notifyShowFailed(failure)
        logShowError(failure, waterfallResponse.loadResult())
        showListener?.onFailedToShow(failure)
        // The provider's reference for this placement is cleared in both branches.
        adProviderService.clearReference(waterfallResponse.loadResult().placementId)
        if (shouldRelease) releaseResources()
        else {
            scope.cancel()
            closeDelay?.let {
                it.job?.cancel()
                it.job = null
                it.pendingDismiss = null
                it.receivedEvents.clear()
                it.scope.cancel()
            }

            // Listeners are removed but the adapter ad is not destroyed, so it receives no further
            // callbacks from this controller.
            loadedAd?.clearListeners()
            loadedAd = null
        }
    }

    // Applies a transition; rejected transitions are reported by the state machine
    private fun advance(action: StateAction): Boolean {
        val machine = stateMachine.machine
        // In bypass mode every action is accepted and the current state is left as it is.
        if (machine.isBypassed) return true
        val next = machine.currentState.next(action)
        if (next == null) {
            StateMachine.onInvalidTransition(machine, machine.currentState, action)
            return false
        }
        machine.currentState = next
        return true
    }

    /**
     * Bound to the waterfall response of the fill that created it, so log lines and tracking use
     * that ad's lifecycle id even after loadedAd is cleared.
     */
    private inner class AdapterShowCallback(private val waterfallLoaded: WaterfallLoaded) :
        AdapterShowListener {
        override fun onShowed() {
            logInfo { showedMessage(waterfallLoaded) }
            showTimeout?.track(ShowTimeout.Event.SHOW)
            val notifier = adNotifier
            // showLatency is set at most once, on the first onShowed, and only while the timeout
            // toggle is on.
            if (notifier != null && XMediatorToggles.fullscreenShowTimeoutHandler && notifier.showLatency == null) {
                notifier.showLatency = notifier.clock.now() - notifier.showRequestedAt
            }
            showListener?.onShowed()
            // Impression tracking depends on the per-network toggle: with it off, the impression
            // is tracked here, and with it on, only onNetworkImpression tracks it.
            if (!XMediatorToggles.trackNetworkSdkFullscreenImpressionEnabled(waterfallLoaded.loadResult().getNetworkName()))
                trackImpression(waterfallLoaded.loadResult(), customRevenue = null)
        }

        override fun onNetworkImpression() {
            showTimeout?.track(ShowTimeout.Event.IMPRESSION)
            trackNetworkImpression(impressionInfo = null)
        }

        override fun onNetworkImpression(info: AdapterImpressionInfo) {
            showTimeout?.track(ShowTimeout.Event.IMPRESSION)
            trackNetworkImpression(info)
        }

        override fun onFailedToShow(adapterShowError: AdapterShowError) {
            logInfo { failedToShowMessage(waterfallLoaded) }
            showTimeout?.track(ShowTimeout.Event.FAIL_SHOW)
            // Carries the adapter's code and error name into the public ShowFailed error, then
            // always releases fully.
            val failure = when (adapterShowError) {
                is AdapterShowError.ShowFailed -> ShowError.ShowFailed(
                    adapterCode = adapterShowError.adapterCode,
                    errorName = adapterShowError.errorName
                )
            }
            handleShowFailed(waterfallLoaded, failure, true)
        }

        override fun onClicked() {
            logInfo { clickedMessage(waterfallLoaded) }
            showTimeout?.track(ShowTimeout.Event.CLICK)
            adNotifier?.trackClick()
            showListener?.onClicked()
        }

        override fun onDismissed() {
            showTimeout?.track(ShowTimeout.Event.DISMISS)
            val delay = closeDelay
            if (delay != null) {
                // With a close delay present, handleDismissed runs through the delay, which also
                // receives this result's tfc value, instead of running directly.
                delay.run(waterfallLoaded.loadResult().tfc) { handleDismissed() }
            } else {
                handleDismissed()
            }
        }

        private fun handleDismissed() {
            logInfo { dismissedMessage(waterfallLoaded) }
            // The Dismissed transition guards against handling one dismissal twice; it happens
            // after the delay, not when the adapter reports it.
            if (!advance(StateAction.Dismissed)) return
            adNotifier?.trackDismiss()
            showListener?.onDismissed()
            adProviderService.clearReference(waterfallLoaded.loadResult().placementId)

            // Interstitials release everything on dismissal; other types only detach the adapter's
            // listeners and keep loadedAd until destroy releases it.
            if (adType == AdType.INTERSTITIAL) {
                releaseResources()
                return
            }
            loadedAd?.let { it.waterfallResponse.adapter().loadListener = null }
            // The show listener is cleared only when the adapter implements Showable; otherwise
            // the function ends after clearing the load listener.
            val showable = loadedAd?.waterfallResponse?.adapter() as? Showable<*> ?: return
            showable.showListener = null
        }

        private fun trackNetworkImpression(impressionInfo: AdapterImpressionInfo?) {
            logInfo { networkImpressionMessage(waterfallLoaded) }
            // Runs only when the network's SDK-impression toggle is on, the counterpart of the
            // check in onShowed.
            if (XMediatorToggles.trackNetworkSdkFullscreenImpressionEnabled(waterfallLoaded.loadResult().getNetworkName())) {
                trackImpression(waterfallLoaded.loadResult(), impressionInfo)
            }
        }

        private fun trackImpression(
            waterfallResponse: LoadResult,
            customRevenue: AdapterImpressionInfo?
        ) {
            // If this event completes the required set, a dismissal held by the close delay is
            // released. Example: required {Impression, EarnedReward}, received {EarnedReward} and
            // a pending dismiss; adding Impression satisfies containsAll, so runPending fires. An
            // empty required set releases it on the first event.
            closeDelay?.let {
                if (it.receivedEvents.add(TrackingEventType.Impression) && it.pendingDismiss != null &&
                    (it.requiredEvents.isEmpty() || it.receivedEvents.containsAll(it.requiredEvents))
                ) {
                    it.runPending()
                }
            }
            // The tracked id from the notifier is preferred; without a notifier, a random UUID is
            // used and a warning is logged.
            val impressionId = adNotifier?.trackImpression(customRevenue) ?: generateImpressionId(waterfallResponse)
            val impressionData = ImpressionData.from(
                impressionId,
                LoadResultConverter.toLoadResult(waterfallResponse.withImpressionInfo(customRevenue)),
                waterfallResponse.placementId,
                adSpace
            )
            checkNullableWarnings(impressionData = impressionData, waterfallResponse = waterfallResponse)
            // ImpressionData.from may yield null, in which case the show listener gets no
            // impression and checkNullableWarnings has already logged why.
            impressionData?.let { showListener?.onImpression(it) }
        }

        private fun generateImpressionId(waterfallResponse: LoadResult): String {
            val impressionId = UUID.randomUUID().toString()
            adTypeLogger.log(Level.WARN) {
                untrackedImpressionMessage(
                    waterfallResponse = waterfallResponse,
                    impressionId = impressionId
                )
            }
            return impressionId
        }

        /**
         * Only logs warnings about missing notifier, impression data or listener; it never changes
         * control flow.
         */
        private fun checkNullableWarnings(impressionData: ImpressionData?, waterfallResponse: LoadResult) {
            if (adNotifier == null) {
                XMediatorLogger.warning(logCategory) {
                    adNotifierNullMessage(
                        controller = this@FullscreenAdController,
                        waterfallResponse = waterfallResponse
                    )
                }
            }

            if (impressionData == null) {
                XMediatorLogger.warning(logCategory) {
                    impressionDataNullMessage(
                        controller = this@FullscreenAdController,
                        waterfallResponse = waterfallResponse
                    )
                }
            }

            if (showListener == null) {
                XMediatorLogger.warning(logCategory) {
                    showListenerNullMessage(
                        controller = this@FullscreenAdController,
                        waterfallResponse = waterfallResponse
                    )
                }
            }
        }
    }

    /**
     * Attached only to rewarded ads in onAdLoaded.
     */
    private inner class RewardCallback : RewardListener {
        override fun onEarnReward() {
            logInfo { earnedRewardMessage() }
            // A reward counts toward the close delay's required events the same way an impression
            // does in trackImpression.
            closeDelay?.let {
                if (it.receivedEvents.add(TrackingEventType.EarnedReward) && it.pendingDismiss != null &&
                    (it.requiredEvents.isEmpty() || it.receivedEvents.containsAll(it.requiredEvents))
                ) {
                    it.runPending()
                }
            }
            showTimeout?.track(ShowTimeout.Event.EARN_REWARD)
            // The reward is tracked with the notifier's impression info and latency details before
            // the public listener is told; without a notifier, only the listener call happens.
            adNotifier?.let { notifier ->
                val loadResult = notifier.waterfallResponse.loadResult().withImpressionInfo(notifier.impressionInfo)
                val details = TrackingDetails(
                    showLatency = notifier.showLatency,
                    displayedTime = notifier.displayedTime,
                    loadLatency = notifier.loadLatency,
                )
                notifier.eventsNotifier.trackEarnedReward(loadResult, details, notifier.adSpace)
            }
            rewardedListener?.onEarnedReward()
        }
    }
}
