package com.synevex.meetings

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.widget.SeekBar
import com.synevex.meetings.Meetings.field
import com.synevex.meetings.Meetings.join
import com.synevex.meetings.Meetings.relay
import com.synevex.meetings.Meetings.texts
import com.synevex.meetings.Meetings.views
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainScreenTest {
    /**
     * An invitation of the expected shape. The tests only check that it arrives unchanged in the
     * field.
     */
    private val code = "MEK2." + "a".repeat(64) + "." + "b".repeat(64) + ".ABCDEFGHIJKLMNOP"

    /**
     * Without this wait, a call still shutting down could leak into the next test.
     */
    @After fun end() { MeetingSession.cancel(); Meetings.waitFor("idle") { MeetingSession.call == null } }

    @Test fun launcherShowsTheMainScreen() {
        val activity = Meetings.open().get()
        val labels = texts(activity)
        for (label in listOf("Join", "Leave", "Unmute", "Full screen", "Send", "Import keyset", "Picture", "Send file", "Export playback log")) {
            assertTrue(label, label in labels)
        }
        assertEquals("", field(activity, "Invitation").text.toString())
    }

    @Test fun invitationLinksFillTheInvitation() {
        for (link in listOf("https://invite.example/join/#code=$code", "synevex://join?code=$code")) {
            val view = Intent(Intent.ACTION_VIEW, Uri.parse(link))
            val activity = Robolectric.buildActivity(MainActivity::class.java, view).setup().get()
            assertEquals(code, field(activity, "Invitation").text.toString())
        }
        // The shared text wraps the code in angle brackets and adds a comma. The assertion expects
        // only the code, so the screen has to pick the code out of the text around it.
        val shared = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Join: <$code>,")
        val controller = Meetings.open()
        controller.newIntent(shared)
        assertEquals(code, field(controller.get(), "Invitation").text.toString())
        // The extra query parameter must not end up in the field.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("synevex://join?code=$code&x=1")))
        assertEquals(code, field(controller.get(), "Invitation").text.toString())
    }

    @Test fun participantsPanelSetsASpeechVolume() {
        val activity = Meetings.open().get()
        join(activity)
        // Waits for two roster entries, the person and the host, before opening the panel.
        Meetings.waitFor("roster") { (MeetingSession.ui.optJSONObject("roster")?.optJSONArray("participants")?.length() ?: 0) == 2 }
        views(activity.window.decorView).filterIsInstance<android.widget.Button>().first { it.text == "Participants" }.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val volume = views(dialog.window!!.decorView).filterIsInstance<SeekBar>().single()
        // One right-arrow key press moves the slider by its key step. The native host entry must
        // then report the same value, and the value must no longer be 100.
        volume.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        // Picks the first participant flagged as host from the live native UI state.
        val host = JSONObject(NativeCore.liveUi()).getJSONObject("roster").getJSONArray("participants")
            .let { list -> (0 until list.length()).map(list::getJSONObject).first { it.optBoolean("host") } }
        assertEquals(volume.progress, host.getInt("volume"))
        assertTrue(volume.progress != 100)
        assertTrue(relay.meeting.joined)
    }
}
