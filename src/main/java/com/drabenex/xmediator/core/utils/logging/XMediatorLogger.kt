/*
 * Writes SDK logs through android.util.Log under one tag, prefixing each message with its category
 * in brackets. AdTypeLogger uses the ad type's enum name as its category.
 */
package com.drabenex.xmediator.core.utils.logging

import android.util.Log
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType

enum class Level(val priority: Int) { DEBUG(Log.DEBUG), INFO(Log.INFO), WARN(Log.WARN), ERROR(Log.ERROR) }

class Category(val name: String) {
    companion object {
        val impressionRepository = Category("IMPRESSION_REPOSITORY")
    }
}

object XMediatorLogger {
    const val TAG = "XMediator"

    /**
     * The lambda is evaluated on every call whatever the level, e.g. category TRACKING gives
     * "[TRACKING] text".
     */
    fun log(category: Category, level: Level, message: () -> String) {
        Log.println(level.priority, TAG, "[${category.name}] ${message()}")
    }

    fun warning(category: Category, message: () -> String) = log(category, Level.WARN, message)
}

class AdTypeLogger(adType: AdType) {
    private val category = Category(adType.name)

    fun log(level: Level, message: () -> String) = XMediatorLogger.log(category, level, message)
}
