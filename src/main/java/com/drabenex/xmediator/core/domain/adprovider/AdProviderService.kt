/*
 * Runs a placement's waterfall and remembers the winner. load first returns a buffered fill whose
 * adapter is still ready. Otherwise it asks the WaterfallSource for instances and loads their
 * adapters one at a time, bridging each adapter's load callback into a suspension. It destroys
 * every adapter that fails and buffers the first that fills under the placement id until
 * clearReference removes it. The buffer is a ConcurrentHashMap because loads for different
 * placements may run on different threads.
 */
package com.drabenex.xmediator.core.domain.adprovider

import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.mediation.adapters.Adapter
import com.drabenex.xmediator.core.domain.mediation.adapters.AdapterLoadListener
import com.drabenex.xmediator.core.domain.waterfall.WaterfallSource
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.domain.waterfall.entities.result.Lifecycle
import com.drabenex.xmediator.core.domain.waterfall.entities.result.LoadFailure
import com.drabenex.xmediator.core.domain.waterfall.entities.result.LoadResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallLoaded
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class AdProviderService(private val waterfallSource: WaterfallSource) {
    // The loaded ad per placement, handed again while its adapter is still ready
    private val buffer = ConcurrentHashMap<String, WaterfallLoaded>()

    /** Runs the placement's waterfall through the adapters in order; the first fill wins. */
    suspend fun load(
        placementId: String,
        adType: AdType,
        customProperties: CustomProperties,
    ): Either<LoadFailure, WaterfallLoaded> {
        // The non-local return skips the server request entirely. A buffered entry whose adapter
        // is no longer ready stays in the map until a later fill overwrites it or clearReference
        // removes it.
        buffer[placementId]?.takeIf { it.adapter().isReady() }?.let { return Either.Success(it) }
        // An HTTP error becomes RequestFailed, which carries no lifecycle because no waterfall
        // ran.
        val instances = when (val response = waterfallSource.request(placementId, adType, customProperties)) {
            is Either.Error -> return Either.Error(LoadFailure.RequestFailed(response.error))
            is Either.Success -> response.value
        }
        // One lifecycle id per run, shared by the fill or the NoFill that ends it.
        val lifecycle = Lifecycle(UUID.randomUUID().toString())
        // This is sequential. With [A no fill, B fill], A loads, fails and is destroyed, then B
        // loads and wins, and instances after B are never created. An empty list falls straight
        // through to NoFill.
        for (instance in instances) {
            val adapter = instance.adapter()
            if (adapter.awaitLoad()) {
                return Either.Success(WaterfallLoaded(LoadResult(lifecycle, placementId, adType, instance), adapter))
                    .also { buffer[placementId] = it.value }
            }
            // Destroying the adapter releases each instance that did not fill before the next one
            // is tried.
            adapter.destroy()
        }
        // NoFill still reports the lifecycle and placement, with a null instance.
        return Either.Error(LoadFailure.NoFill(LoadResult(lifecycle, placementId, adType, null)))
    }

    fun clearReference(placementId: String) {
        buffer.remove(placementId)
    }

    /**
     * The listener is set before load() runs, so an adapter that answers synchronously inside
     * load() is still heard. The adapter must answer once: a second resume on the same
     * continuation throws IllegalStateException.
     */
    private suspend fun Adapter.awaitLoad(): Boolean = suspendCancellableCoroutine { continuation ->
        loadListener = object : AdapterLoadListener {
            override fun onLoaded() = continuation.resume(true)
            override fun onFailedToLoad() = continuation.resume(false)
        }
        load()
    }
}
