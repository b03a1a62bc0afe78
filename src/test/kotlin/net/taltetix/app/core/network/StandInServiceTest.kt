/*
 * Runs the app's shared ServerAPI against the local service that a Host starts. It covers sign-in,
 * a filtered profile list and a photo round trip. Each test builds a new Host and shuts it down
 * afterwards. Callbacks arrive on the main thread, so every call is followed by awaitMain on a
 * variable that the callback fills.
 */
package net.taltetix.app.core.network

import java.io.File
import net.taltetix.app.Host
import net.taltetix.app.awaitMain
import net.taltetix.app.models.Criteria
import net.taltetix.app.models.RealmBriefUser
import net.taltetix.app.models.Token
import net.taltetix.app.models.UploadType
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The app's own client against the stand-in service on this machine. */
@RunWith(RobolectricTestRunner::class)
class StandInServiceTest {
    private lateinit var host: Host
    /**
     * A getter, not a stored value, so each use reads ServerAPI.shared at that moment, after the
     * Host has been set up.
     */
    private val api get() = ServerAPI.shared

    @Before fun start() { host = Host() }
    @After fun stop() = host.shutdown()

    /**
     * Turns login into a pair: the token on success, or null plus the code and message on failure.
     * A refused sign-in can then be asserted instead of throwing.
     */
    private fun signIn(password: String): Pair<Token?, String?> {
        var result: Pair<Token?, String?>? = null
        api.login("device", "john@example.com", password, object : APICallback<Token> {
            override fun onSuccess(data: Token?) { result = data to null }
            override fun onFailure(code: Int, message: String?) { result = null to "$code $message" }
        })
        return awaitMain { result }
    }

    @Test fun signInGivesATokenThatOpensTheListsAndAWrongPasswordIsRefused() {
        // A wrong password gives no token. The token from the right password goes to initialize,
        // so the list request below carries it.
        assertEquals(null, signIn("wrong1").first)
        api.initialize(signIn("secret123").first)
        var online: List<RealmBriefUser>? = null
        api.getProfiles(Criteria(isOnline = true), object : APIListCallback<RealmBriefUser> {
            override fun onSuccess(data: List<RealmBriefUser>?) { online = data }
            // A failure throws on the main thread and fails the test, instead of leaving online at
            // null.
            override fun onFailure(code: Int, message: String?) = error("$code $message")
        })
        // Online ladies, without the one John blocked.
        assertEquals(listOf(101, 102, 104, 106), awaitMain { online }.map { it.id }.sorted())
    }

    @Test fun anUploadedPhotoIsServedBackByItsNewId() {
        // Takes the bytes of the first file in stubs/server/photos. The directory must exist and
        // hold at least one file, because listFiles returns null for a missing directory and the
        // !! would then throw.
        val bytes = File("stubs/server/photos").listFiles()!!.first().readBytes()
        val file = File.createTempFile("photo", ".png").apply { writeBytes(bytes) }
        var id = 0
        api.uploadImage(UploadType.manPhoto, file, object : UploadCallback(Robolectric.buildActivity(android.app.Activity::class.java).setup().get()) {
            override fun onSuccess(photoId: Int) { id = photoId }
            override fun onFailure(code: Int, message: String) = error("$code $message")
        })
        awaitMain { id.takeIf { it > 0 } }
        // The new id is appended to manPhotoSmall and fetched with a plain OkHttpClient, outside
        // ServerAPI. The bytes served back must equal the bytes uploaded.
        val served = OkHttpClient().newCall(Request.Builder().url(api.manPhotoSmall + id).build()).execute()
        assertArrayEquals(bytes, served.body!!.bytes())
    }
}
