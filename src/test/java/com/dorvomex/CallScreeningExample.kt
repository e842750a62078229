/*
 * Runs the module by hand under Robolectric with the same helpers as the tests. It turns blocking
 * on, screens each number from the comma-separated numbers system property through the app's
 * screening service, prints each verdict and the flag, and then prints which settings activity was
 * started.
 */
package com.dorvomex

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

// The start: does React Native's and telecom's part; `mvn test` leaves it out by its name.
@RunWith(RobolectricTestRunner::class)
class CallScreeningExample {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        module().run {
            enableBlocking()
            println("isBlockingEnabled: ${blockingEnabled()}")
            // Blank entries are dropped, so an unset property screens nothing.
            for (number in System.getProperty("numbers", "").split(",").filter { it.isNotBlank() }) {
                println("$number: ${if (screen(number).disallowCall) "blocked" else "allowed"}")
            }
            println("isBlockingEnabled: ${blockingEnabled()}")
            openDeviceSettings()
        }
        println("started: ${shadowOf(app).nextStartedActivity.action}")
    }
}
