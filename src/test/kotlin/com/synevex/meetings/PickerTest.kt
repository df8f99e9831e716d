/*
 * Tests the flows that go through the system picker: importing and deleting keyset packages,
 * choosing and cropping a picture, sending, cancelling, accepting and saving files, and exporting
 * the playback log. pick answers the picker request the screen just made with RESULT_OK and a
 * chosen URI, so it must come right after the click that opens the picker. keysetPackage builds
 * keyset files in JSON: unsigned ones at version 1, and signed ones at version 2 with a header
 * signed by a new RSA key, which can be altered after signing. PickedFiles stands in for a
 * document provider, so transfers see content URIs that carry display names.
 */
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
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.interfaces.RSAPublicKey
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
        /**
         * Opens the file at the URI's path read-only.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)
        /**
         * The provider only serves reads: it reports no type, inserts nothing, and deletes or
         * updates zero rows.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, arguments: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, arguments: Array<String>?) = 0
    }

    /** Answers the picker the screen opened with a file. */
    private fun pick(activity: MainActivity, file: File, uri: Uri = Uri.fromFile(file)) {
        // Runs the main looper so that the click's request for a result has been recorded before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(activity).nextStartedActivityForResult
        // Delivers RESULT_OK to the activity with the chosen URI as the data, as the picker would.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** A keyset package; signed, it is version 2 with a header signed by a new host key. */
    private fun keysetPackage(name: String, fill: Int, signed: Boolean = false, tamper: Boolean = false): File {
        // 96 bytes of the fill value, with the first five bytes overwritten by "MEKS" and byte 1.
        val keyset = ByteArray(96) { fill.toByte() }.also { "MEKS\u0001".toByteArray().copyInto(it) }
        // Unsigned packages are version 1 and signed ones are version 2. The fingerprint is
        // Keysets.hash of the raw keyset bytes.
        val root = JSONObject().put("Version", if (signed) 2 else 1).put("Kind", "SyneVex meeting keyset").put("Name", name)
            .put("Fingerprint", Keysets.hash(keyset)).put("Keyset", Base64.encodeToString(keyset, Base64.NO_WRAP))
        if (signed) {
            val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
            val public = pair.public as RSAPublicKey
            // BigInteger.toByteArray can add a leading sign byte, so takeLast trims the value to a
            // fixed size. A 2048-bit modulus with its top bit set gives 257 bytes and keeps 256,
            // and the usual exponent 65537 fits in 3 bytes.
            fun text(number: BigInteger, size: Int) = Base64.encodeToString(number.toByteArray().takeLast(size).toByteArray(), Base64.NO_WRAP)
            val key = "<RSAKeyValue><Modulus>${text(public.modulus, 256)}</Modulus><Exponent>${text(public.publicExponent, 3)}</Exponent></RSAKeyValue>"
            // HostId is the hash of the key text, which ties the header to the key that signed it.
            val header = JSONObject().put("Version", 1).put("HostId", Keysets.hash(key.toByteArray())).put("HostName", "Board host")
                .put("GroupId", "d".repeat(32)).put("GroupName", "Directors").put("Description", "Quarterly reviews")
                .put("CreatedUtc", "2026-12-25T08:00:00.0000000Z").put("PublicKey", key)
            // Builds the signed text from field and value pairs in a fixed order, starting with
            // the Domain, the version, the name and the fingerprint, followed by the header
            // fields. chunked(2) pairs each name with its value, integers stay unquoted and
            // strings go through Keysets.quote. The verifier has to rebuild exactly this text for
            // the signature to match.
            val signedText = (listOf("Domain", "SyneVex keyset metadata v1", "Version", 1, "Name", name, "Fingerprint", root.getString("Fingerprint")) +
                listOf("HostId", "HostName", "GroupId", "GroupName", "Description", "CreatedUtc", "PublicKey").flatMap { listOf(it, header.getString(it)) })
                .chunked(2).joinToString(",", "{", "}") { (field, value) -> Keysets.quote(field as String) + ":" + if (value is Int) "$value" else Keysets.quote(value as String) }
            val signature = Signature.getInstance("SHA256withRSA").run { initSign(pair.private); update(signedText.toByteArray()); sign() }
            // The header object is stored by reference, so a change made to it afterwards still
            // reaches the file written at the end.
            root.put("Header", header.put("Signature", Base64.encodeToString(signature, Base64.NO_WRAP)))
            // Changing Description after signing makes the written header differ from the signed
            // text.
            if (tamper) header.put("Description", "Changed after signing")
        }
        return File.createTempFile("keyset", ".json").apply { writeText(root.toString()) }
    }

    private fun import(activity: MainActivity, keyset: File, notice: String) {
        click(activity, "Import keyset")
        pick(activity, keyset)
        // The import counts as done when its notice appears as a label on screen.
        waitFor(notice) { notice in texts(activity) }
    }

    @Test fun importsListsJoinsWithAndDeletesKeysets() {
        val activity = open().get()
        import(activity, keysetPackage("Team", 7), "Imported: Team")
        import(activity, keysetPackage("Board", 8, signed = true), "Imported: Board")
        // An unsigned keyset is listed with the "Legacy keyset" line. A signed one lists its host
        // name, group name and description.
        assertTrue("Team\nLegacy keyset" in texts(activity))
        assertTrue("Board\nBoard host\nDirectors\nQuarterly reviews" in texts(activity))
        import(activity, keysetPackage("team", 9), "Another keyset has that name. Ask the host for a distinct name.")
        import(activity, keysetPackage("Other", 10, signed = true, tamper = true), "Keyset metadata signature mismatch")
        val team = Keysets(app).entries().single { it.name == "Team" }
        // A meeting created with Team's fingerprint as its keyset id can be joined once that
        // keyset has been imported.
        join(activity, relay.createMeeting(keysetId = team.fingerprint))
        leave(activity)
        val listed = Keysets(app).entries().map { it.fingerprint }
        // Presses the first Delete button, which must remove the first listed entry.
        click(activity, "Delete")
        assertEquals(listed.drop(1), Keysets(app).entries().map { it.fingerprint })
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
        // Rotates the 300 by 200 picture, then accepts the crop. The saved picture must decode at
        // a width of 96.
        views(crop.window!!.decorView).filterIsInstance<android.widget.Button>().first { it.text == "Rotate" }.performClick()
        crop.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val saved = ParticipantPicture.load(app)
        assertEquals(96, ParticipantPicture.decode(saved)!!.width)
        join(activity)
        // After joining, the first roster entry must carry exactly the saved picture string.
        val self = JSONObject(NativeCore.liveUi()).getJSONObject("roster").getJSONArray("participants").getJSONObject(0)
        assertEquals(saved, self.getString("picture"))
    }

    @Test fun sendsCancelsAcceptsAndSavesFiles() {
        // As in a new process, file transfer starts over with this test's app, where keysets are listed.
        ReceivedFiles::class.java.getDeclaredField("receiver").apply { isAccessible = true }.set(null, null)
        val activity = open().get()
        join(activity)
        // 20000 bytes where byte i is 7·i truncated to a byte; for example i = 40 gives 280, which
        // becomes 24.
        val bytes = ByteArray(20000) { (it * 7).toByte() }
        Robolectric.buildContentProvider(PickedFiles::class.java).create("picked")
        fun send(file: File) {
            click(activity, "Send file")
            // Turns the file's path into the path of a content URI, so the app reads it through
            // the provider and gets its display name there.
            pick(activity, file, Uri.parse("content://picked" + file.path))
            waitFor("offer") { ReceivedFiles.status.optString("state") == "offered" }
        }
        val notes = File.createTempFile("notes", ".bin").apply { writeBytes(bytes) }
        send(notes)
        click(activity, "Cancel sending")
        // Cancelling must show "cancelled" for both the incoming and the outgoing side in the same
        // status label.
        waitFor("send cancelled") { texts(activity).any { it.startsWith("Incoming: cancelled") && "Outgoing: cancelled" in it } }
        // Moves a new keyset package to crew.mekeys next to the notes. Accepting this transfer
        // must list the Crew keyset.
        send(File(notes.parent, "crew.mekeys").apply { keysetPackage("Crew", 11).renameTo(this) })
        click(activity, "Accept")
        waitFor("keyset listed") { "Crew\nLegacy keyset" in texts(activity) }
        send(notes)
        click(activity, "Accept")
        waitFor("received") { ReceivedFiles.status.optString("state") == "complete" }
        // The target already holds 30000 bytes. The comparison needs exactly the 20000 sent bytes,
        // so saving has to replace the old contents rather than only overwrite their start.
        val copy = File.createTempFile("copy", ".bin").apply { writeBytes(ByteArray(30000)) }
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
        // The exported log must start with this heading, and the screen must then show a summary
        // containing "Missing: 0".
        assertTrue(exported.readText().startsWith("ME Meetings Android playback diagnostics"))
        waitFor("summary") { texts(activity).any { "Missing: 0" in it } }
    }
}
