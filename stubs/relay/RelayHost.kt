// A stand-in for the meeting relay and the meeting host, on 127.0.0.1, for tests and the start.
// Serves /v2/admission (resolve) and /v4/meeting (join, poll, publish, close) over HTTPS.
package com.synevex.meetings.relay

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import com.synevex.meetings.Keysets
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

class RelayHost(publicKeyset: ByteArray = File("src/main/assets/Public-v1.bin").readBytes()) {
    /** Keysets.hash of the bundled Public keyset. */
    val publicId: String = Keysets.hash(publicKeyset)
    /** Meetings by room. */
    val meetings = ConcurrentHashMap<String, Meeting>()
    /** Every action seen, in order ("resolve", "join", "poll", "publish", "close"). */
    val actions = CopyOnWriteArrayList<String>()
    @Volatile private var last: Meeting? = null
    /** The most recently created meeting. */
    val meeting: Meeting get() = last ?: error("No meeting created")
    private var server: HttpsServer? = null
    private var pool: ExecutorService? = null
    val port: Int get() = server?.address?.port ?: error("Relay not started")
    val address: String get() = "https://127.0.0.1:$port"

    fun start(): RelayHost {
        val password = "changeit".toCharArray()
        val store = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("relay.keystore")).use { store.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(store, password)
        val tls = SSLContext.getInstance("TLS")
        tls.init(keys.keyManagers, null, null)
        val executor = Executors.newFixedThreadPool(4)
        val https = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        https.httpsConfigurator = HttpsConfigurator(tls)
        https.createContext("/") { handle(it) }
        https.executor = executor
        https.start()
        server = https
        pool = executor
        System.setProperty("meetings.relay", address)
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
        pool?.shutdownNow()
        pool = null
    }

    /** Makes a meeting and returns its invitation "MEK2.<keysetId>.<key>.<room or MEI1 plan>". */
    fun createMeeting(keysetId: String = publicId, plan: Boolean = false): String {
        val created = Meeting(keysetId, plan)
        meetings[created.room] = created
        last = created
        return created.invitation
    }

    /** The meeting an invitation (or a bare room) belongs to. */
    fun meetingFor(invitationOrRoom: String): Meeting? =
        meetings.values.firstOrNull { it.invitation == invitationOrRoom || it.room == invitationOrRoom }

    private fun handle(exchange: HttpExchange) {
        val (status, reply) = try {
            val body = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            val action = body.optString("action")
            actions += action
            when (exchange.requestURI.path) {
                "/v2/admission" -> if (action == "resolve") resolve(body) else fail(400, "Unknown action")
                "/v4/meeting" -> meetingRequest(action, body)
                else -> fail(404, "Not found")
            }
        } catch (error: Exception) {
            fail(400, error.message ?: "Bad request")
        }
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }

    private fun resolve(body: JSONObject): Pair<Int, JSONObject> {
        val plan = body.optString("plan")
        val found = meetings.values.firstOrNull { it.plan != null && it.plan == plan }
            ?: return fail(404, "Unknown meeting")
        if (found.ended) return fail(410, "Meeting ended")
        if (!found.hostStarted) return fail(409, "Host has not started this meeting")
        return 200 to JSONObject().put("room", found.room)
    }

    private fun meetingRequest(action: String, body: JSONObject): Pair<Int, JSONObject> {
        val found = meetings[body.optString("code")] ?: return fail(404, "Unknown meeting")
        if (action == "close") {
            found.closed = true
            return 200 to JSONObject()
        }
        if (found.ended) return fail(410, "Meeting ended")
        return when (action) {
            "join" -> found.join(body)
            "poll" -> found.poll(body)
            "publish" -> found.publish(body)
            else -> fail(400, "Unknown action")
        }
    }
}

internal fun fail(status: Int, message: String): Pair<Int, JSONObject> =
    status to JSONObject().put("error", message)
