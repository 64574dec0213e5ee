/*
 * Checks the fullscreen load state machine. Every state and action pair is compared against a
 * table of allowed transitions. The test also checks which rejected pairs call which of
 * FullscreenStateMachine's four rejection callbacks.
 */
package com.drabenex.xmediator.core.domain.rewarded.states

import com.drabenex.xmediator.core.domain.StateMachine
import com.drabenex.xmediator.core.domain.rewarded.states.LoadState.Destroyed
import com.drabenex.xmediator.core.domain.rewarded.states.LoadState.Loading
import com.drabenex.xmediator.core.domain.rewarded.states.LoadState.NotRequested
import com.drabenex.xmediator.core.domain.rewarded.states.LoadState.Ready
import com.drabenex.xmediator.core.domain.rewarded.states.LoadState.Showing
import com.drabenex.xmediator.core.domain.rewarded.states.LoadState.Used
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FullscreenStateMachineTest {
    @Test
    fun acceptsExactlyTheTransitionsOfTheTable() {
        // Destroy is accepted from every state but Destroyed; any pair missing here must make next
        // return null.
        val accepted = mapOf(
            (NotRequested to StateAction.Load) to Loading,
            (Loading to StateAction.Fill) to Ready,
            (Loading to StateAction.NoFill) to NotRequested,
            (Loading to StateAction.RequestFailed) to NotRequested,
            (Ready to StateAction.Show) to Showing,
            (Showing to StateAction.Dismissed) to Used,
            (Showing to StateAction.FailedToShow) to Used,
        ) + LoadState.entries.filter { it != Destroyed }.associate { (it to StateAction.Destroy) to Destroyed }
        for (state in LoadState.entries) for (action in StateAction.entries) {
            assertEquals("$action in $state", accepted[state to action], state.next(action))
        }
    }

    @Test
    fun eachRejectionFiresItsCallback() {
        val fired = mutableListOf<String>()
        var at = ""
        // The callbacks, in order, are: load refused as used, show refused as used, show before
        // load, and show while loading. Each reads at when it fires.
        val machine = FullscreenStateMachine(
            { fired += "$at load AlreadyUsed" },
            { fired += "$at show AlreadyUsed" },
            { fired += "$at show NotRequested" },
            { fired += "$at show Loading" },
        ).machine
        for (state in LoadState.entries) for (action in StateAction.entries) {
            at = "$action in $state:"
            // Only rejected pairs are fed to onInvalidTransition.
            if (state.next(action) == null) StateMachine.onInvalidTransition(machine, state, action)
        }
        // Every other rejection fires no callback, such as Load in Loading or Ready, Fill in
        // Ready, or Destroy in Destroyed.
        assertEquals(
            listOf(
                "Show in NotRequested: show NotRequested", "Show in Loading: show Loading",
                "Load in Showing: load AlreadyUsed", "Show in Showing: show AlreadyUsed",
                "Load in Used: load AlreadyUsed", "Show in Used: show AlreadyUsed",
                "Load in Destroyed: load AlreadyUsed", "Show in Destroyed: show AlreadyUsed",
            ),
            fired,
        )
    }
}
