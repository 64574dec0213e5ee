package com.drabenex.xmediator.core.domain.papertrail

import kotlinx.coroutines.CompletableDeferred

sealed interface PaperTrailMessage

class ValueMessage(val string: String) : PaperTrailMessage

/** Asks the collector for the values buffered so far. */
class FlushMessage(val deferred: CompletableDeferred<List<String>>) : PaperTrailMessage
