package com.x3mads.android.xmediator.core.debuggingsuite.eventviewer.domain

/** An event for the debugging suite's event viewer. */
data class ViewerEvent(val uuid: String, val lifecycleId: String?, val type: Type, val payload: Map<String, Any?>) {
    enum class Type { Created, Loading, AdReceivedFromBuffer }
}
