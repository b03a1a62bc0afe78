/*
 * Drives ServerAPI against a local MockWebServer. Each test queues a canned body, calls one API
 * method with a recording callback, and waits on the main thread with awaitMain until the callback
 * has filled in a value. It then checks both what the callback received and the request the server
 * recorded. The mock server's URL is put into a system property only around the ServerAPI
 * constructor call, so every test gets a new instance on its own port. Responses are served in the
 * order they were queued, and the failure and upload tests depend on that order.
 */
package net.taltetix.app.core.network

import android.app.Activity
import com.google.gson.JsonParser
import java.io.File
import net.taltetix.app.awaitMain
import net.taltetix.app.models.RealmOwnMaleProfile
import net.taltetix.app.models.Token
import net.taltetix.app.models.UploadType
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The requests ServerAPI sends and how it reads the answers, with MockWebServer as the service. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ServerAPITest {
    /**
     * JUnit builds a new test instance for every test method, so each test starts with no queued
     * responses and no recorded requests.
     */
    private val server = MockWebServer()
    private lateinit var api: ServerAPI

    /**
     * Records whichever callback fires. done becomes true on success and on failure, so a test can
     * wait for either outcome. data stays null after a failure, and code stays 0 after a success.
     */
    private class Result<T> : APICallback<T> {
        var done = false; var data: T? = null; var code = 0; var message: String? = null
        override fun onSuccess(data: T?) { this.data = data; done = true }
        override fun onFailure(code: Int, message: String?) { this.code = code; this.message = message; done = true }
    }

    @Before fun start() {
        server.start()
        // The earlier value is kept and restored right after construction, so the mock URL reaches
        // only this ServerAPI and not other tests in the same JVM.
        val old = System.getProperty("taltetix.server")
        System.setProperty("taltetix.server", server.url("/").toString())
        api = ServerAPI()
        if (old == null) System.clearProperty("taltetix.server") else System.setProperty("taltetix.server", old)
    }

    @After fun stop() = server.shutdown()

    /**
     * Queues one default 200 response. The server hands the queued bodies out one per request, in
     * the order they were queued.
     */
    private fun answer(body: String) = server.enqueue(MockResponse().setBody(body))
    /**
     * takeRequest blocks until a request has arrived. Its body is then parsed as a JSON object,
     * and the parse fails if the body was not JSON.
     */
    private fun sentJson() = JsonParser.parseString(server.takeRequest().body.readUtf8()).asJsonObject

    @Test fun loginIsSentWithoutTokenAndDeliversTheToken() {
        answer("""{"code":2000,"data":{"token":"abc","expires":99}}""")
        val result = Result<Token>()
        api.login("device", "john@example.com", "secret123", result)
        // result.data stays null until onSuccess has stored the token.
        awaitMain { result.data }
        assertEquals("abc", result.data!!.token)
        val sent = sentJson()
        assertEquals("login", sent["method"].asString)
        assertEquals("john@example.com", sent["params"].asJsonObject["uid"].asString)
        // Login is sent before initialize, so the envelope must have no token key at all.
        assertFalse(sent.has("token"))
    }

    @Test fun ownProfileGoesOutAsGetProfileWithTokenAndNoParams() {
        // initialize stores the token that later calls send as the top-level token field of their
        // envelope.
        api.initialize(Token("tok", 1L))
        answer("""{"code":2000,"data":{"id":7,"firstName":"John","coins":30}}""")
        val result = Result<RealmOwnMaleProfile>()
        api.getOwnProfile(result)
        awaitMain { result.data }
        assertEquals(30, result.data!!.coins)
        val sent = sentJson()
        assertEquals("getProfile", sent["method"].asString)
        assertEquals("tok", sent["token"].asString)
        // A call without arguments leaves out the params key instead of sending an empty object.
        assertFalse(sent.has("params"))
    }

    @Test fun failuresCarryTheServiceCodeAndMessage() {
        // Three bodies for three logouts in a row: an error whose data has its own description, an
        // error with only a top-level description, and a body that is not JSON.
        answer("""{"code":2004,"description":"top","data":{"description":"Wrong password"}}""")
        answer("""{"code":2002,"description":"Invalid token"}""")
        answer("not json")
        val custom = Result<Any>(); val expired = Result<Any>(); val broken = Result<Any>()
        // done.takeIf { it } stays null until a callback fires. Each logout therefore finishes
        // before the next one starts, and each takes the next queued body.
        api.logout(custom); awaitMain { custom.done.takeIf { it } }
        api.logout(expired); awaitMain { expired.done.takeIf { it } }
        api.logout(broken); awaitMain { broken.done.takeIf { it } }
        // When data carries a description, that one is delivered: code 2004 comes with Wrong
        // password, not with the top-level text.
        assertEquals(2004 to "Wrong password", custom.code to custom.message)
        assertEquals(2002 to "Invalid token", expired.code to expired.message)
        // A body that cannot be parsed is reported as failure code 2007. Its message is not
        // checked.
        assertEquals(2007, broken.code)
    }

    /**
     * Uploads are answered with a bare number instead of the JSON envelope. UploadCallback needs
     * an Activity, which Robolectric builds here.
     */
    @Test fun uploadReadsTheBareIntegerId() {
        val file = File.createTempFile("photo", ".png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var id = 0; var failure: Int? = null
        val callback = object : UploadCallback(activity) {
            override fun onSuccess(photoId: Int) { id = photoId }
            override fun onFailure(code: Int, message: String) { failure = code }
        }
        // The body is exactly 42, with no whitespace, and it is read as photo id 42.
        answer("42")
        api.uploadImage(UploadType.manPhoto, file, callback)
        awaitMain { id.takeIf { it != 0 } }
        // Only the first upload's request is taken. Its path starts with /app/services/photo, and
        // its body names the manPhoto type as PHOTO_MAN.
        val request = server.takeRequest()
        assertTrue(request.path!!.startsWith("/app/services/photo"))
        assertTrue(request.body.readUtf8().contains("PHOTO_MAN"))
        // With a trailing newline after 42 the parse fails, and the same callback reports code
        // 2007 through onFailure.
        answer("42\n")
        api.uploadImage(UploadType.attachment, file, callback)
        assertEquals(2007, awaitMain { failure })
    }
}
