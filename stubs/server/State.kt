// Stand-in for the app's web service and chat socket: the in-memory state both of them work on,
// seeded from stubs/server/seed.json. Callers hold the State's monitor while they read or change it.
package stubserver

import com.google.gson.Gson
import java.io.File
import java.security.SecureRandom
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.Period
import java.time.format.DateTimeFormatter

/** A man's account (the app's user). Every field has a default, so Gson keeps them for missing keys. */
class Account(
    var id: Int = 0, var email: String = "", var password: String = "", var facebookId: String? = null,
    var firstName: String = "", var lastName: String = "", var birthday: String = "",
    var country: String = "", var city: String = "", var occupation: String = "",
    var character: String = "", var profilePhoto: Int = -1, var photos: MutableList<Int> = mutableListOf(),
    var coins: Int = 0, var emailNotifications: Boolean = true, var pushNotifications: Boolean = true,
    var isChating: Boolean = false, var isStreaming: Boolean = false, var pushId: String? = null,
    var favorites: MutableSet<Int> = mutableSetOf(), var blocked: MutableSet<Int> = mutableSetOf(),
    var contacts: MutableSet<Int> = mutableSetOf(), var liked: MutableSet<Int> = mutableSetOf(),
    var deckPos: Int = 0
)

/** A lady's profile; field names are the wire names of the app's female profile. */
class Lady(
    var id: Int = 0, var firstName: String = "", var birthday: String = "", var country: String = "",
    var city: String = "", var profilePhoto: Int = -1, var photos: List<Int> = listOf(),
    var isOnline: Boolean = false, var isChating: Boolean = false, var isStreaming: Boolean = false,
    var occupation: String = "", var character: String = "", var height: String = "",
    var weight: String = "", var hairColor: String = "", var eyeColor: String = "",
    var education: String = "", var maritalStatus: String = "", var english: String = "",
    var otherLanguages: String = "", var children: String = "", var drinking: String = "",
    var smoking: String = "", var interests: String = "", var lookingFor: String = ""
)

/** A letter between a man and a lady; payable = the man still has to pay to read it. */
class Letter(
    var id: Long = 0, var man: Int = 0, var lady: Int = 0, var fromLady: Boolean = true,
    var text: String = "", var sentDate: String = "", var payable: Boolean = false,
    var read: Boolean = false, var attachments: List<Int> = listOf()
)

class Price(var key: String = "", var description: String = "", var coins: Int = 0)

class Seed(
    var newAccountCoins: Int = 0, var tokenHours: Int = 24, var prices: List<Price> = listOf(),
    var countries: List<String> = listOf(), var accounts: MutableList<Account> = mutableListOf(),
    var ladies: MutableList<Lady> = mutableListOf(), var letters: MutableList<Letter> = mutableListOf()
)

class Session(val accountId: Int, val expires: Long)

class Upload(val contentType: String, val bytes: ByteArray)

class AdminMessage(val accountId: Int, val subject: String, val text: String, val attachments: List<Int>)

class State(val seed: Seed) {
    val accounts get() = seed.accounts
    val ladies get() = seed.ladies
    val letters get() = seed.letters
    val sessions = mutableMapOf<String, Session>()
    val uploads = mutableMapOf<Int, Upload>()
    val adminMessages = mutableListOf<AdminMessage>()
    /** How many requests each JSON method has had, for tests that watch how often the app asks. */
    val calls = mutableMapOf<String, Int>()
    /** JSON methods answered with a server error (2003), for tests of how the app takes a failed request. */
    val failing = mutableSetOf<String>()
    val chat = Chat(this)
    private var nextUpload = 10000
    private val random = SecureRandom()

    fun account(id: Int) = accounts.find { it.id == id }
    fun lady(id: Int) = ladies.find { it.id == id }
    fun price(key: String) = seed.prices.find { it.key == key }?.coins ?: 0

    /** A new session: 64 hex characters, so token + id is a key long enough for HS512. */
    fun newSession(account: Account): Map<String, Any> {
        val bytes = ByteArray(32).also { random.nextBytes(it) }
        val token = bytes.joinToString("") { "%02x".format(it) }
        val expires = System.currentTimeMillis() + seed.tokenHours * 3_600_000L
        sessions[token] = Session(account.id, expires)
        return mapOf("token" to token, "expires" to expires)
    }

    /** The account a token belongs to, or null when the token is unknown or has expired. */
    fun session(token: String?): Account? {
        val session = sessions[token ?: return null] ?: return null
        if (session.expires < System.currentTimeMillis()) {
            sessions.remove(token)
            return null
        }
        return account(session.accountId)
    }

    fun hasSession(accountId: Int) = sessions.values.any {
        it.accountId == accountId && it.expires >= System.currentTimeMillis()
    }

    fun addUpload(contentType: String, bytes: ByteArray): Int {
        val id = nextUpload++
        uploads[id] = Upload(contentType, bytes)
        return id
    }

    fun isOnline(lady: Lady) = lady.isOnline || chat.isConnected(lady.id)
    fun isStreaming(lady: Lady) = lady.isStreaming || chat.isPublishing(lady.id)

    companion object {
        fun load(file: File) = State(Gson().fromJson(file.readText(), Seed::class.java))

        val dateTime: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        val slashDate: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd")
        fun now(): String = LocalDateTime.now().format(dateTime)

        /** "yyyy/MM/dd" or the app's "y-M-d" to a date; null for "" or anything else. */
        fun parseDate(text: String): LocalDate? {
            val parts = text.split('/', '-').mapNotNull { it.trim().toIntOrNull() }
            if (parts.size != 3) return null
            return runCatching { LocalDate.of(parts[0], parts[1], parts[2]) }.getOrNull()
        }

        fun age(birthday: String) = parseDate(birthday)?.let { Period.between(it, LocalDate.now()).years }

        private val zodiacStarts = listOf(
            120 to "Aquarius", 219 to "Pisces", 321 to "Aries", 420 to "Taurus", 521 to "Gemini",
            621 to "Cancer", 723 to "Leo", 823 to "Virgo", 923 to "Libra", 1023 to "Scorpio",
            1122 to "Sagittarius", 1222 to "Capricorn")

        fun zodiac(birthday: String): String? = parseDate(birthday)?.let { date ->
            val monthDay = date.monthValue * 100 + date.dayOfMonth
            zodiacStarts.lastOrNull { monthDay >= it.first }?.second ?: "Capricorn"
        }
    }
}
