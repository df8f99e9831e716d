package com.synevex.meetings

import com.synevex.meetings.Meetings.join
import com.synevex.meetings.Meetings.leave
import com.synevex.meetings.Meetings.open
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MeetingTest {
    @After fun end() { MeetingSession.cancel(); Meetings.waitFor("idle") { MeetingSession.call == null } }

    @Test fun joinsAndLeaves() {
        val activity = open().get()
        join(activity)
        assertTrue(Meetings.relay.meeting.answer != null)
        leave(activity)
        assertEquals("You left the meeting.", MeetingSession.status)
    }
}
