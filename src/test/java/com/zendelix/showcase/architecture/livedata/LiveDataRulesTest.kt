/*
 * Exercises three LiveData helpers in one test without an activity; the test application is plain
 * Application. An EventLiveData is observed forever before and after a value is set. An
 * OaxMediatorLiveData follows a MutableLiveData between start and stop. LiveDataUtils.observeUser
 * is driven by a hand-made LifecycleOwner whose registry is set to RESUMED, so its observer is
 * active at once.
 */
package com.zendelix.showcase.architecture.livedata

import android.app.Application
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.MutableLiveData
import com.zendelix.showcase.framework.geo.LiveDataUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * An event goes to the observers there when it is set and to no later one; a mediator follows its
 * linked sources only between start and stop.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LiveDataRulesTest {

    @Test
    fun eventsAreDeliveredOnceAndMediatorFollowsSourcesWhileStarted() {
        val events = EventLiveData<String>()
        val first = mutableListOf<String>()
        // Registered before setValue, so this observer receives the event.
        events.observeForever { first.add(it) }
        events.setValue("edit")
        val late = mutableListOf<String>()
        // Registered after the event; nothing is replayed to it, so its list stays empty.
        events.observeForever { late.add(it) }
        assertEquals(listOf("edit"), first)
        assertEquals(emptyList<String>(), late)

        val source = MutableLiveData<Int>()
        val mediator = OaxMediatorLiveData<Int>(RuntimeEnvironment.getApplication())
        // The callback maps null to 0 and multiplies by 10; once started, source value 4 gives
        // mediator value 40.
        mediator.link(source) { mediator.value = (it ?: 0) * 10 }
        mediator.start()
        source.value = 4
        assertEquals(40, mediator.value)
        mediator.stop()
        // After stop the source's 5 does not reach the mediator, which would otherwise become 50.
        source.value = 5
        assertEquals(40, mediator.value)

        // a one-time look-up of the user stops after the first value
        val users = MutableLiveData<String?>()
        val seen = mutableListOf<String?>()
        val owner = object : LifecycleOwner {
            // A registry owned by the object itself gives a lifecycle that the test moves by hand.
            val registry = LifecycleRegistry(this)
            override val lifecycle: Lifecycle get() = registry
        }
        owner.registry.currentState = Lifecycle.State.RESUMED
        LiveDataUtils.observeUser(users, owner) { seen.add(it) }
        users.value = "anna"
        users.value = "ben"
        // Only the first value is seen; the second set reaches no callback.
        assertEquals(listOf<String?>("anna"), seen)
    }
}
