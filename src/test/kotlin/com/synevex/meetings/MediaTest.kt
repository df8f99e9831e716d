package com.synevex.meetings

import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.KeyEvent
import android.view.View
import android.widget.CheckBox
import android.widget.SeekBar
import com.synevex.meetings.Meetings.click
import com.synevex.meetings.Meetings.join
import com.synevex.meetings.Meetings.leave
import com.synevex.meetings.Meetings.open
import com.synevex.meetings.Meetings.relay
import com.synevex.meetings.Meetings.texts
import com.synevex.meetings.Meetings.views
import com.synevex.meetings.Meetings.waitFor
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaTest {
    @After fun end() { MeetingSession.cancel(); waitFor("idle") { MeetingSession.call == null } }

    @Test fun showsASharedDocument() {
        val activity = open().get()
        join(activity)
        val image = File.createTempFile("document", ".png")
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            .compress(Bitmap.CompressFormat.PNG, 100, image.outputStream())
        relay.meeting.shareDocument(image.absolutePath)
        // Takes the first DocumentView in the tree and casts it.
        val document = views(activity.window.decorView).first { it is DocumentView } as DocumentView
        waitFor("document") { document.visibility == View.VISIBLE }
        // The share format must start with "Document" and the same string must also be shown as a
        // label on screen.
        waitFor("format") { MeetingSession.shareFormat.startsWith("Document") && MeetingSession.shareFormat in texts(activity) }
        // Gives the view a 128 by 96 area so that the single draw below has a size to render into.
        document.layout(0, 0, 128, 96)
        document.draw(Canvas(Bitmap.createBitmap(128, 96, Bitmap.Config.ARGB_8888)))
        // Exactly one draw must have been counted after this one explicit draw call.
        assertEquals(1L, MeetingSession.documentDrawCount())
        click(activity, "Full screen")
        // Full screen asks for sensor landscape, and Exit full screen puts the orientation back to
        // unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        click(activity, "Exit full screen")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
        // A null path deletes the channel's document file, and the view is then expected to be
        // GONE.
        relay.meeting.shareDocument(null)
        waitFor("document gone") { document.visibility == View.GONE }
    }

    @Test fun playsMovieAudioWithBoostAndMediaMute() {
        val activity = open().get()
        join(activity)
        relay.meeting.shareMovie(true)
        waitFor("movie") { MeetingSession.shareFormat.startsWith("Movie") }
        // The boost slider is the only one this test looks for with a maximum of 300.
        val boost = views(activity.window.decorView).filterIsInstance<SeekBar>().first { it.max == 300 }
        boost.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        // Waits until the call's movie volume equals MediaBoost.gain of the slider's new progress
        // and that progress is above zero.
        waitFor("boost") { MeetingSession.call!!.movieVolume == MediaBoost.gain(boost.progress) && boost.progress > 0 }
        views(activity.window.decorView).filterIsInstance<CheckBox>().first { it.text == "Mute media" }.performClick()
        waitFor("media mute") { MeetingSession.call!!.movieVolume == 0f }
        click(activity, "Reset")
        // Reset must return the boost slider to zero.
        assertEquals(0, boost.progress)
        leave(activity)
        val movie = MeetingSession.lastReport!!.getJSONObject("movie_playback")
        // Robolectric's AudioTrack accepts no samples, so the track is seen playing and written to.
        assertEquals(android.media.AudioTrack.PLAYSTATE_PLAYING, movie.getInt("movie_play_state"))
        assertTrue(movie.getJSONObject("output_queue").getLong("write_calls") > 0)
    }

    @Test fun carriesSpeechAudio() {
        val activity = open().get()
        join(activity)
        // Half a second of connected time lets playback frames build up before the report is
        // taken.
        Thread.sleep(500)
        leave(activity)
        val report = MeetingSession.lastReport!!
        assertTrue(report.getJSONObject("audio_device").getLong("playback_frames") > 0)
        assertTrue(report.getJSONObject("audio_routing").getBoolean("focused"))
    }
}
