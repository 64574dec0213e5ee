/*
 * Feeds values and two flush requests to an actor running collect, then checks what each flush
 * returns.
 */
package com.drabenex.xmediator.core.domain.papertrail

import com.drabenex.xmediator.core.domain.papertrail.ChannelBatchCollector.collect
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.ObsoleteCoroutinesApi
import kotlinx.coroutines.channels.actor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class ChannelBatchCollectorTest {
    @OptIn(ObsoleteCoroutinesApi::class)
    @Test
    fun eachFlushGetsACopyOfTheValuesSinceTheLast() = runBlocking {
        val collector = actor<PaperTrailMessage> { collect() }
        val first = CompletableDeferred<List<String>>()
        val second = CompletableDeferred<List<String>>()
        listOf(ValueMessage("a"), ValueMessage("b"), FlushMessage(first), ValueMessage("c"), FlushMessage(second))
            .forEach { collector.send(it) }
        val flushes = listOf(first.await(), second.await())
        collector.close()
        // The result is [a, b] then [c]: values after a flush start a new batch, and the first
        // list is not changed by the later c.
        assertEquals(listOf(listOf("a", "b"), listOf("c")), flushes)
    }
}
