/*
 * The start: runs MainActivity under Robolectric as Android's launcher would (or with a VIEW intent
 * for -Dstart.link), with the relay and native stand-ins. The stand-in host creates a meeting and
 * the person's part is played by entering its invitation and pressing Join. It prints the screen's
 * texts as they change until the meeting ends or -Dstart.seconds pass, shares -Dstart.document
 * from the host when given, and saves a PNG of the window to -Dstart.png.
 */
package com.synevex.meetings.start

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.view.View
import android.view.ViewGroup
import com.synevex.meetings.MainActivity
import com.synevex.meetings.MeetingService
import com.synevex.meetings.MeetingSession
import com.synevex.meetings.relay.RelayHost
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Runs StartRun through JUnit so that the Robolectric runner builds its Android sandbox, prints
 * the trace of each failure, and exits with 0 only when the run succeeded.
 */
fun main() {
    val result = JUnitCore.runClasses(StartRun::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartRun {
    /**
     * Reads a system property and returns an empty string when it is unset or still starts with
     * "${", so callers only need to test for emptiness.
     */
    private fun setting(name: String) = System.getProperty(name).orEmpty().takeUnless { it.startsWith("\${") }.orEmpty()

    /**
     * Lists the root and then every descendant, depth first in child order, so the first match
     * found is the one highest and earliest in the tree.
     */
    private fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    @Test fun run() {
        val relay = RelayHost().start()
        val invitation = relay.createMeeting()
        println("Host: meeting created. Invitation: $invitation")
        val link = setting("start.link")
        // Without start.link the launcher intent is used and the invitation is typed in below;
        // with a link the activity is expected to fill the field itself, so the field is left
        // untouched.
        val intent = if (link.isEmpty()) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        else Intent(Intent.ACTION_VIEW, Uri.parse(link))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val page = views(activity.window.decorView)
        val field = page.filterIsInstance<EditText>().first { it.hint == "Invitation" }
        if (link.isEmpty()) field.setText(invitation)
        page.filterIsInstance<Button>().first { it.text == "Join" }.performClick()
        // Falls back to 20 when the property is empty or not an integer; for example "abc" gives
        // 20 seconds.
        val seconds = setting("start.seconds").toIntOrNull() ?: 20
        val document = setting("start.document")
        val deadline = System.currentTimeMillis() + seconds * 1000L
        var shown = emptyList<String>()
        var shared = false
        while (System.currentTimeMillis() < deadline) {
            // Robolectric only records the services the app asks to start, so each recorded start
            // is taken off the queue here, and MeetingService is created and given a start
            // command; any other service is dropped.
            while (true) {
                val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService ?: break
                if (started.component?.className == MeetingService::class.java.name) {
                    Robolectric.buildService(MeetingService::class.java, started).create().startCommand(0, 1)
                }
            }
            // Runs the tasks posted to the main looper so that UI updates land before the texts
            // are read.
            shadowOf(Looper.getMainLooper()).idle()
            // Keeps visible, non-empty labels that are neither input fields nor buttons, in tree
            // order.
            val texts = views(activity.window.decorView).filterIsInstance<TextView>()
                .filter { it.isShown && it !is EditText && it !is Button && it.text.isNotEmpty() }.map { it.text.toString() }
            if (texts != shown) { println("Screen: " + texts.joinToString(" | ")); shown = texts }
            // The document is shared only once, and only after the session reports a connection.
            if (!shared && document.isNotEmpty() && MeetingSession.connected) {
                relay.meeting.shareDocument(File(document).absolutePath); shared = true
            }
            // Stops early once no call is running, the status has moved past "Connecting…" and
            // something has been printed; otherwise the loop runs until the deadline.
            if (MeetingSession.call == null && MeetingSession.status != "Connecting…" && shown.isNotEmpty()) break
            Thread.sleep(100)
        }
        val root = activity.window.decorView
        // Advances the looper clock by 100 ms so that delayed UI tasks run before the window is
        // drawn.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        // Bitmap.createBitmap rejects a zero width or height, so each side is at least 1.
        val picture = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        val png = setting("start.png").ifEmpty { "start.png" }
        File(png).outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved the window to $png")
        MeetingSession.cancel()
        relay.stop()
    }
}
