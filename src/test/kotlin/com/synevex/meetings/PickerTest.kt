package com.synevex.meetings

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.util.Base64
import com.synevex.meetings.Meetings.app
import com.synevex.meetings.Meetings.click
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
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PickerTest {
    @After fun end() { MeetingSession.cancel(); waitFor("idle") { MeetingSession.call == null } }

    /** A document provider as the system picker hands out: content URIs with a display name. */
    class PickedFiles : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, arguments: Array<String>?, order: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(File(uri.path!!).name)) }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, arguments: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, arguments: Array<String>?) = 0
    }

    /** Answers the picker the screen opened with a file. */
    private fun pick(activity: MainActivity, file: File, uri: Uri = Uri.fromFile(file)) {
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun keysetPackage(name: String, fill: Int): File {
        val keyset = ByteArray(96) { fill.toByte() }.also { "MEKS\u0001".toByteArray().copyInto(it) }
        return File.createTempFile("keyset", ".json").apply {
            writeText(JSONObject().put("Version", 1).put("Kind", "SyneVex meeting keyset").put("Name", name)
                .put("Fingerprint", Keysets.hash(keyset)).put("Keyset", Base64.encodeToString(keyset, Base64.NO_WRAP)).toString())
        }
    }

    @Test fun importsListsJoinsWithAndDeletesKeysets() {
        val activity = open().get()
        click(activity, "Import keyset")
        pick(activity, keysetPackage("Team", 7))
        waitFor("import") { "Imported: Team" in texts(activity) }
        assertTrue("Team\nLegacy keyset" in texts(activity))
        click(activity, "Import keyset")
        pick(activity, keysetPackage("team", 9))
        waitFor("refusal") { "Another keyset has that name. Ask the host for a distinct name." in texts(activity) }
        val team = Keysets(app).entries().single()
        join(activity, relay.createMeeting(keysetId = team.fingerprint))
        leave(activity)
        click(activity, "Delete")
        assertEquals(emptyList<Keysets.Entry>(), Keysets(app).entries())
    }

    @Test fun choosesCropsAndSendsAPicture() {
        val activity = open().get()
        click(activity, "Picture")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val image = File.createTempFile("picture", ".png")
        Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
            .compress(Bitmap.CompressFormat.PNG, 100, image.outputStream())
        pick(activity, image)
        waitFor("crop dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { shadowOf(it).title == "Crop picture" } == true }
        val crop = ShadowDialog.getLatestDialog() as AlertDialog
        views(crop.window!!.decorView).filterIsInstance<android.widget.Button>().first { it.text == "Rotate" }.performClick()
        crop.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val saved = ParticipantPicture.load(app)
        assertEquals(96, ParticipantPicture.decode(saved)!!.width)
        join(activity)
        val self = JSONObject(NativeCore.liveUi()).getJSONObject("roster").getJSONArray("participants").getJSONObject(0)
        assertEquals(saved, self.getString("picture"))
    }

    @Test fun sendsAcceptsAndSavesAFile() {
        val activity = open().get()
        join(activity)
        val bytes = ByteArray(20000) { (it * 7).toByte() }
        click(activity, "Send file")
        Robolectric.buildContentProvider(PickedFiles::class.java).create("picked")
        val notes = File.createTempFile("notes", ".bin").apply { writeBytes(bytes) }
        pick(activity, notes, Uri.parse("content://picked" + notes.path))
        waitFor("offer") { ReceivedFiles.status.optString("state") == "offered" }
        click(activity, "Accept")
        waitFor("received") { ReceivedFiles.status.optString("state") == "complete" }
        val copy = File.createTempFile("copy", ".bin")
        click(activity, "Save")
        pick(activity, copy)
        assertArrayEquals(bytes, copy.readBytes())
    }

    @Test fun exportsThePlaybackLog() {
        val activity = open().get()
        join(activity)
        leave(activity)
        click(activity, "Export playback log")
        val exported = File.createTempFile("playback", ".txt")
        pick(activity, exported)
        assertTrue(exported.readText().startsWith("ME Meetings Android playback diagnostics"))
        waitFor("summary") { texts(activity).none { it == "No playback report yet." } }
    }
}
