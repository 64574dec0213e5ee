/*
 * Global switches for fullscreen behaviour, held as shared mutable state that tests set and must
 * restore.
 */
package com.drabenex.xmediator.core.utils

object XMediatorToggles {
    var fullscreenCheckAdapterIsReady = true
    var closeDelay = true
    var fullscreenShowTimeoutHandler = true
    var isFullscreenShowTimeoutOnlyTrackEnabled = false
    var isFullscreenShowTimeoutBehaviorEnabled = true
    var isFullscreenShowTimeoutDestroyEnabled = true
    var useViewabilityOnFullscreen = true
    var isStateMachineBypassEnabled = false

    // Networks whose own SDK reports the fullscreen impression
    var networkSdkFullscreenImpressionNetworks = emptySet<String>()

    /**
     * A null network is never in the set, so the result is then false.
     */
    fun trackNetworkSdkFullscreenImpressionEnabled(network: String?) = network in networkSdkFullscreenImpressionNetworks
}
