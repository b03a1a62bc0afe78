// Stand-in for the app's JSON web service (POST /app/services/mobile): reads
// {"method","params"?,"token"?} and answers {"code","description","data"}, 2000 = success, working
// on the in-memory State. Error codes are the app's own (models/ResponseCode): 2001 invalid
// request, 2002 unknown or expired token, 2003 server error, 2004 custom error (message in
// data.description), 2005 insufficient funds.
package stubserver

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser

class Api(private val s: State) {
    private val gson = Gson()

    /** An invalid or missing parameter: answered with 2001. */
    private class Bad(message: String) : Exception(message)

    fun handle(body: String): String = synchronized(s) {
        try {
            val request = JsonParser.parseString(body).asJsonObject
            val method = request.get("method")?.asString ?: throw Bad("method missing")
            s.calls.merge(method, 1, Int::plus)
            if (method in s.failing) return fail(2003, "Server error")
            val params = request.get("params")?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
            when (method) {
                "login" -> login(params)
                "register" -> register(params)
                "loginViaFacebook" -> loginViaFacebook(params)
                "resetPassword" ->
                    if (findByEmail(params.str("email")) != null) ok(null)
                    else custom("No account with this e-mail")
                "getCountries" -> ok(s.seed.countries)
                else -> {
                    val token = request.get("token")?.takeUnless { it.isJsonNull }?.asString
                    val man = s.session(token) ?: return fail(2002, "Session expired")
                    secure(method, params, man, token!!)
                }
            }
        } catch (e: Exception) {
            // A missing parameter, or a value of the wrong JSON shape, is the client's error.
            val invalid = e is Bad || e is JsonParseException || e is NumberFormatException ||
                e is IllegalStateException || e is UnsupportedOperationException
            fail(if (invalid) 2001 else 2003, e.message ?: e.toString())
        }
    }

    private fun secure(method: String, p: JsonObject, man: Account, token: String): String = when (method) {
        "logout" -> { s.sessions.remove(token); ok(null) }
        "changePassword" -> when {
            p.str("password") != man.password -> custom("Wrong password")
            p.str("newPassword").isBlank() -> custom("The new password is empty")
            else -> { man.password = p.str("newPassword"); ok(null) }
        }
        "attachFacebookAccount" -> {
            val facebookId = p.str("facebookId").also { p.str("facebookToken") }
            if (s.accounts.any { it.facebookId == facebookId && it !== man })
                custom("This Facebook account is linked to another profile")
            else {
                man.facebookId = facebookId
                ok(mapOf("token" to token, "expires" to s.sessions.getValue(token).expires))
            }
        }
        "detachFacebookAccount" -> { man.facebookId = null; ok(null) }
        "getProfile" ->
            if (p.has("id")) s.lady(p.int("id"))?.let { ok(femaleProfile(it, man)) } ?: custom("No such profile")
            else ok(ownProfile(man))
        "getProfiles" -> ok(s.ladies.filter { it.id !in man.blocked && matches(it, p, man) }.map { brief(it, man) })
        "sweetOrHotContent" -> ok(sweetOrHot(man))
        "sweetOrHotLike" -> { man.liked.add(lady(p).id); ok(null) }
        "sweetOrHotFavorite" -> { man.favorites.add(lady(p).id); ok(null) }
        "editProfile" -> { editProfile(man, p); ok(null) }
        "manageFavorite" -> { manage(man.favorites, p); ok(null) }
        "manageBlackList" -> { manage(man.blocked, p); ok(null) }
        "getBlockedProfileIDs" -> ok(man.blocked.sorted())
        "getCorrespondence" -> ok(correspondence(man))
        "getContacts" -> ok(man.contacts.sorted().mapNotNull { s.lady(it) }.map { brief(it, man) })
        "deleteContact" -> { man.contacts.remove(p.int("id")); ok(null) }
        "sendInvite" -> { p.str("text"); man.contacts.add(lady(p).id); ok(null) }
        "getLetters" -> ok(s.letters.filter { it.man == man.id && it.lady == p.int("id") }.sortedBy { it.id }.map { letter(it) })
        "readLetter" -> readLetter(man, p.long("id"))
        "deleteLetter" -> { s.letters.removeIf { it.man == man.id && it.id == p.long("id") }; ok(null) }
        "deleteLetters" -> { s.letters.removeIf { it.man == man.id && it.lady == p.int("id") }; ok(null) }
        "sendLetter" -> sendLetter(man, p)
        "getPrices" -> ok(s.seed.prices.map { mapOf("description" to it.description, "price" to "${it.coins} coins") })
        "getBalance" -> ok(man.coins)
        "contactAdministration" -> {
            s.adminMessages.add(AdminMessage(man.id, p.str("subject"), p.str("text"), p.ints("attachments") ?: listOf()))
            ok(null)
        }
        "reportStatus" -> {
            when (p.str("type")) {
                "pushID" -> man.pushId = p.optStr("value")
                "videoStream" -> man.isStreaming = p.optStr("value") == "true"
                else -> throw Bad("unknown status type")
            }
            ok(null)
        }
        "setCamStatus" -> { man.isStreaming = p.bool("value") ?: throw Bad("value missing"); ok(null) }
        "ping" -> ok(null)
        else -> fail(2001, "Unknown method $method")
    }

    //region auth

    private fun findByEmail(email: String) = s.accounts.find { it.email.isNotEmpty() && it.email.equals(email.trim(), true) }

    private fun login(p: JsonObject): String {
        val uid = p.str("uid")
        val man = findByEmail(uid) ?: uid.toIntOrNull()?.let { s.account(it) } ?: return custom("No account with this e-mail")
        if (man.password != p.str("password")) return custom("Wrong password")
        return ok(s.newSession(man))
    }

    private fun register(p: JsonObject): String {
        val email = p.str("email").trim()
        val firstName = p.str("firstName").trim()
        val password = p.str("password")
        if (email.isEmpty() || firstName.isEmpty() || password.isEmpty()) return custom("E-mail, name and password are required")
        if (findByEmail(email) != null) return custom("This e-mail is already registered")
        val man = Account(id = nextAccountId(), email = email, firstName = firstName, password = password, coins = s.seed.newAccountCoins)
        s.accounts.add(man)
        return ok(s.newSession(man))
    }

    /** Any Facebook id and token are taken as they come; an unknown id gets a new linked account. */
    private fun loginViaFacebook(p: JsonObject): String {
        val facebookId = p.str("facebookId").also { p.str("facebookToken") }
        if (facebookId.isEmpty()) throw Bad("facebookId empty")
        val man = s.accounts.find { it.facebookId == facebookId }
            ?: Account(id = nextAccountId(), facebookId = facebookId, coins = s.seed.newAccountCoins).also { s.accounts.add(it) }
        return ok(s.newSession(man))
    }

    private fun nextAccountId() = (s.accounts.maxOfOrNull { it.id } ?: 0) + 1

    //endregion
    //region profiles

    private fun ownProfile(m: Account) = mapOf(
        "id" to m.id, "firstName" to m.firstName, "birthday" to m.birthday,
        // A country never set (a new account) is answered "Unknown": the app reads its first letter.
        "country" to m.country.ifEmpty { "Unknown" },
        "city" to m.city, "profilePhoto" to m.profilePhoto, "isOnline" to true, "isChating" to m.isChating,
        "isStreaming" to m.isStreaming, "isFavorite" to false, "occupation" to m.occupation,
        "character" to m.character, "photos" to m.photos, "lastName" to m.lastName, "email" to m.email,
        "coins" to m.coins, "isFacebookConnected" to (m.facebookId != null),
        "emailNotifications" to m.emailNotifications, "pushNotifications" to m.pushNotifications)

    private fun femaleProfile(lady: Lady, man: Account): JsonObject = gson.toJsonTree(lady).asJsonObject.apply {
        addProperty("isOnline", s.isOnline(lady))
        addProperty("isStreaming", s.isStreaming(lady))
        addProperty("isFavorite", lady.id in man.favorites)
    }

    private fun brief(lady: Lady, man: Account) = mapOf(
        "id" to lady.id, "firstName" to lady.firstName, "birthday" to lady.birthday, "country" to lady.country,
        "city" to lady.city, "profilePhoto" to lady.profilePhoto, "isChating" to lady.isChating,
        "isOnline" to s.isOnline(lady), "isStreaming" to s.isStreaming(lady), "isBlocked" to (lady.id in man.blocked),
        "isFavorite" to (lady.id in man.favorites), "isContact" to (lady.id in man.contacts))

    /** The search criteria the app sends (extensions/Model.kt Criteria.map). */
    private fun matches(lady: Lady, p: JsonObject, man: Account): Boolean {
        p.optStr("nameOrId")?.trim()?.let { q ->
            if (q.toIntOrNull()?.let { it != lady.id } ?: !lady.firstName.contains(q, true)) return false
        }
        p.optStr("zodiac")?.let { if (!it.equals(State.zodiac(lady.birthday), true)) return false }
        p.optStr("english")?.let { if (!it.equals(lady.english, true)) return false }
        if (p.bool("isOnline") == true && !s.isOnline(lady)) return false
        if (p.bool("isStreaming") == true && !s.isStreaming(lady)) return false
        if (p.bool("isFavorite") == true && lady.id !in man.favorites) return false
        if (p.bool("hasChildren") == true && lady.children.let { it.isBlank() || it.equals("no", true) }) return false
        val age = State.age(lady.birthday)
        if (p.has("minAge") && (age == null || age < p.int("minAge"))) return false
        if (p.has("maxAge") && (age == null || age > p.int("maxAge"))) return false
        return true
    }

    /** The next 10 cards of a rotating deck: every photo of each lady not yet liked, favourite or blocked. */
    private fun sweetOrHot(man: Account): List<Map<String, Any>> {
        val deck = s.ladies.filter { it.id !in man.liked && it.id !in man.favorites && it.id !in man.blocked }
            .flatMap { lady -> lady.photos.map { mapOf("photoId" to it, "profile" to brief(lady, man)) } }
        if (deck.isEmpty()) return listOf()
        val cards = (0 until minOf(10, deck.size)).map { deck[(man.deckPos + it) % deck.size] }
        man.deckPos = (man.deckPos + cards.size) % deck.size
        return cards
    }

    /** Applies the keys the app sends (extensions/Model.kt getMutableFieldsMap and the photo/birthday calls). */
    private fun editProfile(m: Account, p: JsonObject) {
        p.optStr("profilePhoto")?.let { m.profilePhoto = it.toIntOrNull() ?: throw Bad("profilePhoto") }
        p.optStr("firstName")?.let { m.firstName = it }
        p.optStr("lastName")?.let { m.lastName = it }
        p.optStr("occupation")?.let { m.occupation = it }
        p.optStr("character")?.let { m.character = it }
        p.optStr("country")?.let { m.country = it }
        p.optStr("city")?.let { m.city = it }
        p.optStr("birthday")?.let { b ->
            m.birthday = if (b.isEmpty()) "" else State.parseDate(b)?.format(State.slashDate)
                ?: throw Bad("birthday")
        }
        p.bool("isChating")?.let { m.isChating = it }
        p.bool("isStreaming")?.let { m.isStreaming = it }
        p.bool("emailNotifications")?.let { m.emailNotifications = it }
        p.bool("pushNotifications")?.let { m.pushNotifications = it }
        p.ints("photos")?.let { m.photos = it.toMutableList() }
    }

    private fun manage(set: MutableSet<Int>, p: JsonObject) {
        val id = lady(p).id
        when (p.str("action")) {
            "add" -> set.add(id)
            "remove" -> set.remove(id)
            else -> throw Bad("unknown action")
        }
    }

    private fun lady(p: JsonObject) = s.lady(p.int("id")) ?: throw Bad("no lady with id ${p.int("id")}")

    //endregion
    //region letters

    private fun correspondence(man: Account) = s.letters.filter { it.man == man.id }.groupBy { it.lady }
        .entries.sortedByDescending { e -> e.value.maxOf { it.id } }
        .mapNotNull { (ladyId, letters) ->
            s.lady(ladyId)?.let { lady ->
                mapOf("id" to ladyId, "unread" to letters.count { it.fromLady && !it.read },
                    "total" to letters.size, "profile" to brief(lady, man))
            }
        }

    /** Text and attachments of a letter still to be paid for stay hidden but for a short preview. */
    private fun letter(l: Letter) = mapOf(
        "id" to l.id, "sentDate" to l.sentDate, "isOutgoing" to !l.fromLady, "isPayable" to l.payable,
        "text" to if (l.payable && l.text.length > 40) l.text.take(40) + "…" else l.text,
        "attachments" to if (l.payable) listOf() else l.attachments)

    private fun readLetter(man: Account, id: Long): String {
        val l = s.letters.find { it.man == man.id && it.id == id } ?: throw Bad("no letter with id $id")
        if (l.payable) {
            val price = s.price("readLetter")
            if (man.coins < price) return fail(2005, "Insufficient funds")
            man.coins -= price
            l.payable = false
        }
        l.read = true
        return ok(letter(l))
    }

    private fun sendLetter(man: Account, p: JsonObject): String {
        val lady = lady(p)
        if (lady.id in man.blocked) throw Bad("lady ${lady.id} is blocked")
        val price = s.price("sendLetter")
        if (man.coins < price) return fail(2005, "Insufficient funds")
        man.coins -= price
        val id = (s.letters.maxOfOrNull { it.id } ?: 0) + 1
        s.letters.add(Letter(id, man.id, lady.id, false, p.str("text"), State.now(), false, true, p.ints("attachments") ?: listOf()))
        return ok(id)
    }

    //endregion
    //region envelope and parameters

    private fun ok(data: Any?) = envelope(2000, "OK", data)
    private fun fail(code: Int, description: String?) = envelope(code, description, null)
    /** 2004: the app shows data.description; only for methods whose data is an object. */
    private fun custom(message: String) = envelope(2004, message, mapOf("description" to message))
    private fun envelope(code: Int, description: String?, data: Any?) =
        gson.toJson(mapOf("code" to code, "description" to description, "data" to data))

    private fun JsonObject.value(key: String): JsonElement? = get(key)?.takeUnless { it.isJsonNull }
    private fun JsonObject.optStr(key: String) = value(key)?.asString
    private fun JsonObject.str(key: String) = optStr(key) ?: throw Bad("$key missing")
    private fun JsonObject.int(key: String) = value(key)?.asInt ?: throw Bad("$key missing")
    private fun JsonObject.long(key: String) = value(key)?.asLong ?: throw Bad("$key missing")
    /** Booleans come as true/false or, for some keys, as the strings "true"/"false". */
    private fun JsonObject.bool(key: String) = value(key)?.asString?.toBooleanStrictOrNull()
    private fun JsonObject.ints(key: String) = value(key)?.asJsonArray?.map { it.asInt }

    //endregion
}
