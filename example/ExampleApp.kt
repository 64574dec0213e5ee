// The README's example: plays the app's part under Robolectric, on the stand-ins of stubs/.
package com.drabenex.xmediator.example

import android.app.Activity
import com.drabenex.xmediator.core.api.Rewarded
import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.LoadError
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.api.entities.ShowError
import com.drabenex.xmediator.core.api.listeners.LoadListener
import com.drabenex.xmediator.core.api.listeners.ShowListener
import com.drabenex.xmediator.core.domain.papertrail.ChannelBatchCollector.collect
import com.drabenex.xmediator.core.domain.papertrail.FlushMessage
import com.drabenex.xmediator.core.domain.papertrail.PaperTrailMessage
import com.drabenex.xmediator.core.domain.papertrail.ValueMessage
import com.drabenex.xmediator.stubs.StubInstance
import com.drabenex.xmediator.stubs.StubMediationServer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.ObsoleteCoroutinesApi
import kotlinx.coroutines.channels.actor
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * Runs the whole example as one JUnit test, so that Robolectric supplies the Activity and the
 * Android context that Rewarded.create and the Room database need.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {
    /**
     * Hands load outcomes from whatever thread delivers them to the test thread. Only onLoaded and
     * onFailedToLoad put into it. The show, click, impression and reward callbacks print straight
     * away.
     */
    private val loads = LinkedBlockingQueue<String>()

    /**
     * One object implements all three listener interfaces, so rewarded() can set the same instance
     * in every slot.
     */
    private val listener = object : LoadListener, ShowListener, Rewarded.Listener {
        override fun onLoaded(result: LoadResult) = loads.put("onLoaded: $result")
        override fun onFailedToLoad(error: LoadError, result: LoadResult?) = loads.put("onFailedToLoad: $error $result")
        override fun onShowed() = say("onShowed")
        override fun onFailedToShow(error: ShowError) = say("onFailedToShow: $error")
        override fun onClicked() = say("onClicked")
        override fun onDismissed() = say("onDismissed")
        override fun onImpression(impressionData: ImpressionData) = say("onImpression: $impressionData")
        override fun onEarnedReward() = say("onEarnedReward")
    }

    private fun say(line: String) = println(">>> $line")

    // Load results arrive on the SDK's own thread
    private fun load(rewarded: Rewarded, customProperties: CustomProperties) {
        rewarded.load(customProperties)
        // Waits at most 10 seconds. If nothing arrives, poll returns null and nothing is printed,
        // so a load that never answers costs a pause instead of hanging the test.
        loads.poll(10, TimeUnit.SECONDS)?.let(::say)
    }

    /**
     * The actor builder is marked obsolete in kotlinx.coroutines, so calling it needs this opt-in.
     */
    @OptIn(ObsoleteCoroutinesApi::class)
    @Test
    fun run() {
        // Sends the android.util.Log output that Robolectric captures to stdout, where it
        // interleaves with the ">>> " lines.
        ShadowLog.stream = System.out
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // AdProviderService tries a placement's instances in the order the source returns them and
        // keeps the first that fills. These two entries let one run show both a miss and a hit.
        val server = StubMediationServer(
            mapOf(
                "rewarded-main" to listOf(
                    StubInstance("NetworkA", ecpm = 4.5f, viewErrorThreshold = 2000, tfc = 1500, fills = false),
                    StubInstance("NetworkB", ecpm = 2.25f, viewErrorThreshold = 2000, tfc = 1500, fills = true),
                )
            )
        )
        // Each call builds a new controller with its own state, and wires the same listener into
        // all three slots before any load.
        fun rewarded(placementId: String) = Rewarded.create(activity, placementId, server).also {
            it.loadListener = listener
            it.showListener = listener
            it.rewardedListener = listener
        }

        val rewarded = rewarded("rewarded-main")
        // Shows before anything has been loaded. FullscreenStateMachine routes a Show in
        // NotRequested to onShowNotRequested.
        rewarded.show(activity, "shop")
        // The custom properties go with the waterfall request to the server.
        load(rewarded, CustomProperties(mapOf("level" to "3")))
        say("isReady: ${rewarded.isReady}")
        rewarded.show(activity, "shop")
        // Drives the click and the dismissal through the adapter the server created last.
        server.adapters.last().click()
        server.adapters.last().close()
        // Loads again after the ad was shown. FullscreenStateMachine sends a Load in a used state
        // to onLoadAlreadyUsed.
        load(rewarded, CustomProperties())
        rewarded.destroy()
        say("destroyed; adapter destroyed: ${server.adapters.last().destroyed}")
        // Uses a placement that has no entry in the server's map.
        load(rewarded("rewarded-unknown"), CustomProperties())

        runBlocking {
            // The actor's body is the imported collect, which handles the messages the actor
            // receives.
            val collector = actor<PaperTrailMessage> { collect() }
            // There is one deferred per FlushMessage, and each flush completes its own.
            val flushes = List(2) { CompletableDeferred<List<String>>() }
            listOf("app started", "ad loaded").forEach { collector.send(ValueMessage(it)) }
            collector.send(FlushMessage(flushes[0]))
            collector.send(ValueMessage("ad shown"))
            collector.send(FlushMessage(flushes[1]))
            // An actor takes messages in the order they were sent, so flush 1 is handled before
            // "ad shown" arrives and can only hold the first two values.
            flushes.forEachIndexed { i, flush -> say("flush ${i + 1}: ${flush.await()}") }
            // Closing the channel lets the actor's coroutine end. The actor is a child of
            // runBlocking, so runBlocking would otherwise wait for it forever.
            collector.close()
        }
    }
}
