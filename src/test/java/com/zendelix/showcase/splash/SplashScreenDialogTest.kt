/*
 * Checks the splash dialog over two launches of MainActivity within one test, while a local
 * broadcast receiver records each splash event. The first launch must load the image and show
 * Start, and the dialog must stay open through ten seconds of looper time until Start is clicked.
 * The second launch must hide Start and close the dialog by itself after the duration read from
 * resources. Only the first start waits for Start, so the second block depends on running after
 * the first. splashOf and waitFor drain the main looper, so queued fragment and broadcast work
 * runs before each check.
 */
package com.zendelix.showcase.splash

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The start shows the splash image over MainActivity: the first start waits for "Start", later
 * starts close it after the splash duration.
 */
@RunWith(RobolectricTestRunner::class)
class SplashScreenDialogTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun splashShowsItsImageAndCloses() {
        // The receiver adds each action in arrival order; the final check expects exactly shown
        // then dismissed, so any extra or repeated event fails it.
        val events = mutableListOf<String>()
        // Registered before any activity is built so that the first launch's shown event is
        // caught; LocalBroadcastManager delivers through the main looper, which the helpers drain.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                events.add(intent.action!!)
            }
        }, SplashScreenEvents.createIntentFilter())

        // setup() takes the activity through create, start and resume; use closes the controller
        // when the block ends.
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val splash = splashOf(controller.get())!!
            val image = splash.requireView().findViewById<ImageView>(R.id.image_splash)
            // The drawable can arrive after setup, so poll for up to 5 s before asserting.
            waitFor { image.drawable != null }
            assertNotNull(image.drawable)

            val start = splash.requireView().findViewById<Button>(R.id.button_start)
            assertEquals(View.VISIBLE, start.visibility)
            // Ten seconds of looper time pass with no click, and the first-start dialog must
            // survive them.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
            assertNotNull("the first start waits for Start", splashOf(controller.get()))

            start.performClick()
            // Lets the dismissal and its broadcast run before checking.
            shadowOf(Looper.getMainLooper()).idle()
            assertNull(splashOf(controller.get()))
            assertEquals(listOf(SplashScreenEvents.ACTION_SHOWN, SplashScreenEvents.ACTION_DISMISSED), events)
        }

        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val splash = splashOf(controller.get())!!
            assertEquals(View.GONE, splash.requireView().findViewById<Button>(R.id.button_start).visibility)
            // The resource is taken as seconds, so a value of 3 becomes Duration.ofSeconds(3);
            // after that much looper time the dialog must be gone without a click.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(app.resources.getInteger(R.integer.splash__duration).toLong()))
            assertNull(splashOf(controller.get()))
        }
    }

    /**
     * Drains the main looper first so pending fragment transactions are committed, then finds the
     * dialog by its tag; gives null once it is dismissed.
     */
    private fun splashOf(activity: MainActivity): SplashScreenDialog? {
        shadowOf(Looper.getMainLooper()).idle()
        return activity.supportFragmentManager.findFragmentByTag("splash_screen") as SplashScreenDialog?
    }

    /**
     * Polls in real time for up to 5 s, draining the main looper every 10 ms so posted work can
     * change the condition; on timeout it simply returns, leaving the caller's assertion to fail.
     */
    private fun waitFor(condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < until) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
