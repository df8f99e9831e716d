package com.synevex.meetings

import android.Manifest
import android.view.View
import com.synevex.meetings.Meetings.app
import com.synevex.meetings.Meetings.click
import com.synevex.meetings.Meetings.field
import com.synevex.meetings.Meetings.join
import com.synevex.meetings.Meetings.leave
import com.synevex.meetings.Meetings.open
import com.synevex.meetings.Meetings.relay
import com.synevex.meetings.Meetings.texts
import com.synevex.meetings.Meetings.views
import com.synevex.meetings.Meetings.waitFor
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MeetingTest {
    @After fun end() { MeetingSession.cancel(); waitFor("idle") { MeetingSession.call == null } }

    /**
     * Types an invitation, presses Join and returns the final status once the call is gone. The
     * join must fail or end within the default 20 seconds, or the wait fails the test.
     */
    private fun ended(activity: MainActivity, invitation: String): String {
        field(activity, "Invitation").setText(invitation)
        click(activity, "Join")
        waitFor("the end") { MeetingSession.call == null }
        return MeetingSession.status
    }

    @Test fun joinsAndLeaves() {
        val activity = open().get()
        join(activity)
        // A non-null answer means the relay opened the sealed answer that the app published.
        assertTrue(relay.meeting.answer != null)
        leave(activity)
        assertEquals("You left the meeting.", MeetingSession.status)
        // Leaving writes live-report.json to the app's files folder with the state "cancelled".
        val report = JSONObject(File(app.filesDir, "live-report.json").readText())
        assertEquals("cancelled", report.getString("state"))
    }

    @Test fun refusesBadInvitationsUnknownKeysetsAndRefusedMembers() {
        val activity = open().get()
        // An invitation with too few dot-separated parts ends with the incomplete-invitation
        // message.
        assertEquals("Paste a complete protected invitation.", ended(activity, "MEK2.nothing"))
        // A keyset id that was never imported stops the join with the keyset message.
        assertEquals("Import and approve this meeting's keyset before joining.",
            ended(activity, relay.createMeeting(keysetId = "c".repeat(64))))
        // The refusal and the invitation below are taken from relay.meeting, which the test treats
        // as this newly created meeting. While refused is set, the relay answers join with 403.
        relay.createMeeting()
        relay.meeting.refuse(true)
        assertEquals("Admission denied or participant removed.", ended(activity, relay.meeting.invitation))
    }

    @Test fun hostEndsTheMeeting() {
        val activity = open().get()
        join(activity)
        // Writes the channel's "ended" flag, which the app reports as the host ending the meeting.
        relay.meeting.end()
        waitFor("end") { MeetingSession.call == null }
        assertEquals("The host ended the meeting.", MeetingSession.status)
        val report = JSONObject(File(app.filesDir, "live-report.json").readText())
        assertEquals("The host ended the meeting.", report.getString("end_message"))
        assertEquals(BuildConfig.VERSION_NAME, report.getJSONObject("app").getString("version_name"))
    }

    @Test fun rejoinsAfterTheConnectionDrops() {
        val activity = open().get()
        join(activity)
        // Writes the "dropped" flag. Deleting it again below lets Rejoin connect.
        relay.meeting.drop()
        waitFor("drop") { MeetingSession.call == null }
        assertEquals("Connection lost. The meeting link dropped.", MeetingSession.status)
        // After a drop, a visible Rejoin button must be offered.
        val rejoin = views(activity.window.decorView).first { it is android.widget.Button && it.text == "Rejoin" }
        assertEquals(View.VISIBLE, rejoin.visibility)
        File(relay.meeting.channel, "dropped").delete()
        rejoin.performClick()
        waitFor("rejoined") { MeetingSession.status == "Connected • Microphone muted" }
        // With direct_failed present, the second drop must end with three transport attempts
        // recorded and the drop message as the error.
        File(relay.meeting.channel, "direct_failed").createNewFile()
        relay.meeting.drop()
        waitFor("three transport attempts") { MeetingSession.call == null }
        val report = MeetingSession.lastReport!!
        assertEquals(3, report.getInt("transport_attempts"))
        assertEquals("Connection lost. The meeting link dropped.", report.getString("error"))
    }

    @Test fun mutesAndUnmutesTheMicrophone() {
        val activity = open().get()
        join(activity)
        click(activity, "Unmute")
        // RECORD_AUDIO has not been granted yet, so Unmute has to show the refusal instead of
        // going live.
        waitFor("permission refusal") { "Microphone permission is required to speak." in texts(activity) }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        click(activity, "Unmute")
        waitFor("live") { MeetingSession.status == "Connected • Microphone live" }
        click(activity, "Mute")
        waitFor("muted") { MeetingSession.status == "Connected • Microphone muted" }
        // Writes the host_muted flag. The status must then name the host as the reason.
        relay.meeting.hostMute(true)
        waitFor("host mute") { MeetingSession.status == "Connected • Microphone muted by host" }
        // A local unmute request while host-muted must leave speech muted in the native status.
        MeetingSession.call!!.setMicMuted(false)
        assertTrue(JSONObject(NativeCore.liveStatus()).getJSONObject("speech").getBoolean("muted"))
    }

    @Test fun sendsChat() {
        val activity = open().get()
        join(activity)
        field(activity, "Message").setText("Hello host")
        click(activity, "Send")
        // The line must appear on screen and also in the host's chat.log.
        waitFor("chat line") { texts(activity).any { it.contains("Hello host") } }
        assertTrue(relay.meeting.chat().any { it.contains("Hello host") })
    }
}
