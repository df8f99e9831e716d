// Test helpers: one relay stand-in for the test JVM, the main screen, and the meeting service
// driven as Android would start it.
// Every test class runs with native graphics so that all share one sandbox: the JNI stand-in
// loads in one class loader only.
package com.synevex.meetings

import android.app.Application
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import android.view.View
import android.view.ViewGroup
import com.synevex.meetings.relay.RelayHost
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

object Meetings {
    val relay: RelayHost by lazy { RelayHost().start() }
    val app: Application get() = org.robolectric.RuntimeEnvironment.getApplication()

    fun open(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** Runs the main looper and any service the app started until the condition holds. */
    fun waitFor(what: String, seconds: Int = 20, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < deadline) {
            startServices()
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            if (condition()) return
            Thread.sleep(50)
        }
        fail("Timed out waiting for $what; status: ${MeetingSession.status}")
    }

    fun startServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            if (intent.component?.className == MeetingService::class.java.name) {
                Robolectric.buildService(MeetingService::class.java, intent).create().startCommand(0, 1)
            }
        }
    }

    /** Joins the relay's newest meeting from the main screen and waits until connected. */
    fun join(activity: MainActivity, invitation: String = relay.createMeeting()) {
        field(activity, "Invitation").setText(invitation)
        click(activity, "Join")
        waitFor("connected") { MeetingSession.status == "Connected • Microphone muted" }
    }

    fun leave(activity: MainActivity) {
        click(activity, "Leave")
        waitFor("left") { MeetingSession.call == null }
    }

    fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    fun click(activity: MainActivity, label: String) =
        views(activity.window.decorView).filterIsInstance<Button>().first { it.text == label }.performClick()

    fun field(activity: MainActivity, hint: String) =
        views(activity.window.decorView).filterIsInstance<android.widget.EditText>().first { it.hint == hint }

    fun texts(activity: MainActivity) =
        views(activity.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }
}
