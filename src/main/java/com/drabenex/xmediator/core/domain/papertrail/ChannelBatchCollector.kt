package com.drabenex.xmediator.core.domain.papertrail

import kotlinx.coroutines.channels.ActorScope

object ChannelBatchCollector {

    // Buffers incoming values and hands a copy of them to each flush request
    suspend fun ActorScope<PaperTrailMessage>.collect() {
        val messages: MutableList<String> = ArrayList()
        for (message in channel) {
            when (message) {
                is ValueMessage -> messages.add(message.string)
                is FlushMessage -> {
                    // The list is cleared right after this, so the flush must receive a copy;
                    // handing over the buffer itself would leave the caller with an empty batch.
                    message.deferred.complete(messages.toMutableList())
                    messages.clear()
                }
            }
        }
    }
}
