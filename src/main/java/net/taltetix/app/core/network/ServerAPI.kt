package net.taltetix.app.core.network

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.IOException
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit
import net.taltetix.app.extensions.getMutableFieldsMap
import net.taltetix.app.extensions.value
import net.taltetix.app.extensions.map
import net.taltetix.app.models.Criteria
import net.taltetix.app.models.CustomError
import net.taltetix.app.models.Letter
import net.taltetix.app.models.ListResponse
import net.taltetix.app.models.Product
import net.taltetix.app.models.RealmBriefUser
import net.taltetix.app.models.RealmCorrespondence
import net.taltetix.app.models.RealmFemaleProfile
import net.taltetix.app.models.RealmOwnMaleProfile
import net.taltetix.app.models.Response
import net.taltetix.app.models.ResponseCode
import net.taltetix.app.models.ServicePrice
import net.taltetix.app.models.SweetOrHotGirl
import net.taltetix.app.models.Token
import net.taltetix.app.models.UploadType
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor

class ServerAPI {

    /**
     * Connect, read and write each have their own 15-second limit. A timeout reaches callbacks as
     * networkError.
     */
    private val client = OkHttpClient.Builder()
        .addInterceptor(HttpLoggingInterceptor())
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()
    /**
     * One Gson instance is shared by request building and response parsing. Date fields on both
     * sides use a four-digit year, month and day separated by slashes.
     */
    internal val converter = GsonBuilder().setDateFormat("yyyy/MM/dd").create()
    /**
     * Callbacks are posted through this handler so that UI code receives results on the main
     * thread.
     */
    internal val handler = Handler(Looper.getMainLooper())

    /**
     * Replaced by initialize. Every later secure request reads whatever value is current when it
     * is built.
     */
    private var token = "invalid-token"

    private val mainURL = serverAddress("https://app.example/app/services")
    private val photoURL = serverAddress("https://assets.app.example/app/services/photo")
    private val serviceURL = "$mainURL/mobile"
    private val attachmentURL = "$mainURL/file"


    //region photos

    private val sizeSmall = "&size=small&id="
    private val sizeMedium = "&size=medium&id="
    /**
     * "Full" and "Large" URLs request the server size named "normal".
     */
    private val sizeFull = "&size=normal&id="

    private val womanPhoto = "$photoURL?type=PHOTO_LADY"
    private val womanPhotoProfile = "$photoURL?type=PROFILE_LADY"
    private val manPhoto = "$photoURL?type=PHOTO_MAN"
    
    /**
     * These prefixes end in "&id=", so callers append the image id. For example, appending 123 to
     * womanPhotoSmall yields "...?type=PHOTO_LADY&size=small&id=123".
     */
    val womanPhotoSmall = "$womanPhoto$sizeSmall"
    val womanPhotoMedium = "$womanPhoto$sizeMedium"
    val womanPhotoLarge = "$womanPhoto$sizeFull"

    val womanPhotoProfileSmall = "$womanPhotoProfile$sizeSmall"
    
    val manPhotoSmall = "$manPhoto$sizeSmall"
    val manPhotoMedium = "$manPhoto$sizeMedium"
    val manPhotoLarge = "$manPhoto$sizeFull"

    /**
     * Same scheme as the photo prefixes, on the attachment endpoint with type ORDINARY.
     */
    val attachmentSmall = "$attachmentURL?type=ORDINARY$sizeSmall"
    val attachmentFull = "$attachmentURL?type=ORDINARY$sizeFull"

    val paymentURL = serverAddress("https://app.example/purchase")
    //endregion

    companion object Shared { val shared = ServerAPI()
        @JvmName("sharedInstance") fun getShared() = shared }

    private val mimeTypeJSON = "application/json; charset=utf-8".toMediaTypeOrNull()
    private val mimeTypePNG = "image/png".toMediaTypeOrNull()
    private val mimeTypeJPG = "image/jpeg".toMediaTypeOrNull()

    /**
     * To be called with any valid token on app launch to make sure we can work with no login
     * @param data loaded token (if any)
     */
    fun initialize(data: Token?) {
        // Without a stored token, secure calls still carry this placeholder in the token field, so
        // the server receives a token on every secure request.
        token = data?.token ?: "invalid-token"
    }

    //region auth

    /**
     * Register an account. On success, delivers a token
     * @param deviceID Unique identifier of the current device
     * @param email New account email
     * @param firstName New account user name
     * @param password New account password
     * @param callback Expects a [Token] response
     */
    fun register(deviceID: String, email: String, firstName: String, password: String,
                 callback: APICallback<Token>) {
        val parameters = mapOf("email" to email, "firstName" to firstName, "password" to password,
            "deviceID" to deviceID)
        performCall(Method.register, parameters, callback)
    }

    /**
     * Sign in a user using a standard account. On success, delivers a token
     * @param deviceID Unique identifier of the current device
     * @param uid User identifier
     * @param password User password
     * @param callback Expects a [Token] response
     */
    fun login(deviceID: String, uid: String, password: String, callback: APICallback<Token>) {
        // Keys are the server's field names: uid identifies the account, and deviceID is sent with
        // every sign-in.
        val parameters = mapOf("uid" to uid, "password" to password, "deviceID" to deviceID)
        performCall(Method.login, parameters, callback)
    }

    /**
     * Sign in using an existing Facebook account. On success, delivers a token
     * @param facebookToken Access token for Facebook OAuth
     * @param facebookId Facebook user id
     * @param deviceID Unique identifier of the current device
     * @param callback Expects a [Token] response
     */
    fun loginViaFacebook(facebookToken: String, facebookId: String, deviceID: String,
                         callback: APICallback<Token>) {
        val parameters = mapOf("facebookToken" to facebookToken, "facebookId" to facebookId,
            "deviceID" to deviceID)
        performCall(Method.loginViaFacebook, parameters, callback)
    }

    /**
     * Requests a password reset for the given email
     * @param email Email for password reset
     * @param callback Expects ping response
     */
    fun resetPassword(email: String, callback: APICallback<Any>) {
        val parameters = mapOf("email" to email)
        performCall(Method.resetPassword, parameters, callback)
    }

    /**
     * Link Facebook account with current profile
     * @param facebookToken Access token for Facebook OAuth
     * @param facebookId Facebook user id
     * @param callback Expects a [Token] response
     */
    fun attachFacebook(facebookToken: String, facebookId: String, callback: APICallback<Token>) {
        val parameters = mapOf("facebookToken" to facebookToken, "facebookId" to facebookId)
        performCall(Method.attachFacebookAccount, parameters, callback)
    }

    /**
     * Unlink previously linked Facebook account from the current profile
     * @param callback Expects ping response
     */
    fun detachFacebook(callback: APICallback<Any>) {
        performCall(Method.detachFacebookAccount, null, callback)
    }

    /**
     * Changes the current profile password
     * @param newPassword New password
     * @param oldPassword Current password
     * @param callback Expects ping response
     */
    fun changePassword(newPassword: String, oldPassword: String, callback: APICallback<Any>) {
        // The current password goes under "password" and the replacement under "newPassword".
        val parameters = mapOf("newPassword" to newPassword, "password" to oldPassword)
        performCall(Method.changePassword, parameters, callback)
    }

    /**
     * Logs out the current user on the server
     * @param callback Expects ping response
     */
    fun logout(callback: APICallback<Any>) {
        performCall(Method.logout, null, callback)
    }

    //endregion

    //region user

    /**
     * Get the current user profile
     * @param callback Expects a [RealmOwnMaleProfile] response
     */
    fun getOwnProfile(callback: APICallback<RealmOwnMaleProfile>) {
        performCall(Method.getOwnProfile, null, callback)
    }

    /**
     * Updates the current profile with new data - values can be sent partially
     * @param profile New user profile
     * @param callback Expects ping response
     */
    fun editProfile(profile: RealmOwnMaleProfile?, callback: APICallback<Any>) {
        // If profile is null, or getMutableFieldsMap yields null, no request is sent and the
        // callback is never called.
        profile?.getMutableFieldsMap()?.let { performCall(Method.editProfile, it, callback) }
    }

    /**
     * Sets a previously uploaded image as the profile photo and stores the birthday
     * @param photoId Image id of a previously uploaded image
     * @param birthday User specified birthday
     * @param callback Expects ping response
     */
    fun addPhotoAndBirthdayToProfile(photoId: Int, birthday: String, callback: APICallback<Any>) {
        // profilePhoto is sent as a string, while the same id goes into photos as an integer
        // array.
        val parameters = mutableMapOf<String, Any>(
            "profilePhoto" to photoId.toString(),
            "birthday" to birthday,
            "photos" to arrayOf(photoId))
        performCall(Method.editProfile, parameters, callback)
    }

    /**
     * Adds a specified birthday to the profile being stored on the server. Does not depend on Photo
     */
    fun addBirthdayToProfile(birthday: String, callback: APICallback<Any>) {
        val parameters = mutableMapOf<String, Any>("birthday" to birthday)
        performCall(Method.editProfile, parameters, callback)
    }

    /**
     * Uploads an image on the server. On success, provides with an uploaded image Id
     * @param type [UploadType] to link with id in the response
     * @param file Image file to upload
     * @param callback [UploadCallback] Expects an integer response
     */
    fun uploadImage(type: UploadType, file: File, callback: UploadCallback) {
        val call = createUploadCall(type, file)
        call.enqueue(createUploadCallback(callback))
    }

    /**
     * Sends request to report a status change
     * @param status Specifies what is being handled
     * @param value Updated value
     * @param callback [APICallback] Expects an Any response
     */
    fun reportStatus(status: UserStatusEnum, value: String?, callback: APICallback<Any>) {
        val parameters = mutableMapOf<String, Any>("type" to status.type)
        // A null value leaves the "value" key out entirely rather than sending null.
        value?.let { parameters["value"] = it }
        // The type string goes out unchanged and the optional value is attached next to it.
        performCall(Method.reportStatus, parameters, callback)
    }

    /**
     * Changes the camera status
     * @param value Is allowed to stream
     * @param callback Expects ping response
     */
    fun setCamStatus(value: Boolean, callback: APICallback<Any>) {
        val parameters = mapOf("value" to value)
        performCall(Method.setCamStatus, parameters, callback)
    }

    /**
     * Pings server. Returns a simple Any response
     * @param callback [APICallback] Expects an Any response
     */
    fun ping(callback: APICallback<Any>) {
        performCall(Method.ping, null, callback)
    }

    //endregion

    //region Data

    /**
     * Returns a list of products that are available for In-App purchase
     * @param callback Expects a [Product] list
     */
    fun getProducts(callback: APIListCallback<Product>) {
        performCall(Method.getProducts, null, callback)
    }

    /**
     * Requests the products available for In-App purchase with a single-value callback
     * @param callback Expects a [Product] response
     */
    fun getProducts(callback: APICallback<Product>) {
        performCall(Method.getProducts, null, callback)
    }

    //endregion
    //region Purchase

    /**
     * Fetches current purchase prices
     * @param callback Expects a [ServicePrice] list in response
     */
    fun getPrices(callback: APIListCallback<ServicePrice>) {
        performCall(Method.getPrices, null, callback)
    }

    /**
     * Fetches current Coins balance
     * @param callback Expects an Integer response, indicating Coin count
     */
    fun getBalance(callback: APICallback<Int>) {
        performCall(Method.getBalance, null, callback)
    }

    //endregion
    //region Correspondence

    /**
     * Fetches the list of current correspondents
     * @param callback Expects a [RealmCorrespondence] resposnse
     */
    fun getCorrespondence(callback: APIListCallback<RealmCorrespondence>) {
        performCall(Method.getCorrespondence, null, callback)
    }

    /**
     * Fetches the contact list, allowing to start a dialog, even if no message was sent before
     * @param callback Expects a [RealmBriefUser] resposnse
     */
    fun getContacts(callback: APIListCallback<RealmBriefUser>) {
        performCall(Method.getContacts, null, callback)
    }

    /**
     * Deletes a contact from the contact list
     * @param id Target profile
     * @param callback Expects ping response
     */
    fun deleteContact(id: Int, callback: APICallback<Any>) {
        // The contact id is sent as a number.
        val parameters = mapOf("id" to id)
        performCall(Method.deleteContact, parameters, callback)
    }

    /**
     * Sends an invite to the target profile
     * @param userId Target profile
     * @param text Invite text
     * @param callback Expects ping response
     */
    fun sendInvite(userId: Int, text: String, callback: APICallback<Any>) {
        val parameters = mapOf("id" to userId, "text" to text)
        performCall(Method.sendInvite, parameters, callback)
    }

    //endregion
    //region Letters

    /**
     * Fetches all Letters linked to a profile
     * @param id Target profile for Letter retrieval
     * @param callback Expects a [Letter] list in the response
     */
    fun getLetters(id: Int, callback: APIListCallback<Letter>) {
        val parameters = mapOf("id" to id)
        performCall(Method.getLetters, parameters, callback)
    }

    /**
     * Sends a letter. On success, provides an Integer server ID in the response
     * @param id Chat partner id
     * @param text Letter text
     * @param attachment Optional attachment, provided as uploaded image ids
     * @param callback Expects an Integer response of an added Letter
     */
    fun sendLetter(id: Int, text: String, attachment: Array<Int>?, callback: APICallback<Int>) {
        val parameters = mutableMapOf<String, Any>("id" to id, "text" to text)
        // Both null and empty arrays leave "attachments" out of the request.
        attachment?.let { if (it.isNotEmpty()) parameters["attachments"] = it }
        performCall(Method.sendLetter, parameters, callback)
    }

    /**
     * Sets Letter as Read
     * @param id Server ID of the target letter
     * @param callback Expects a [Letter] response
     */
    fun readLetter(id: Long, callback: APICallback<Letter>) {
        // Letter ids are Long, while profile ids elsewhere are Int.
        val parameters = mapOf("id" to id)
        performCall(Method.readLetter, parameters, callback)
    }

    /**
     * Deletes a Letter from conversation
     * @param id Server ID of the target letter
     * @param callback Expects ping response
     */
    fun deleteLetter(id: Long, callback: APICallback<Any>) {
        val parameters = mapOf("id" to id)
        performCall(Method.deleteLetter, parameters, callback)
    }

    /**
     * Deletes a conversation with a user
     * @param id Server ID of the target profile
     * @param callback Expects ping response
     */
    fun deleteLetters(id: Int, callback: APICallback<Any>) {
        val parameters = mapOf("id" to id)
        performCall(Method.deleteLetters, parameters, callback)
    }

    //endregion
    //region Admin

    /**
     * Sends a request to the website operator.
     * @param subject Issue subject
     * @param text Issue details
     * @param attachments Provide attachments, already uploaded images and get Ids in response,
     *                    then provide them here
     * @param callback Expects ping response
     */
    fun contactAdministration(subject: String, text: String, attachments: Array<Int>?,
                              callback: APICallback<Any>) {
        val parameters: MutableMap<String, Any> = mutableMapOf("subject" to subject, "text" to text)
        // As with letters, attachments are sent only when at least one id is present.
        attachments?.let { if (it.isNotEmpty()) parameters["attachments"] = it }
        performCall(Method.contactAdministration, parameters, callback)
    }

    //endregion
    //region Misc

    /**
     * Fetches all supported countries and returns them as array of Strings
     * @param callback Expects a list of Strings
     */
    fun getCountries(callback: APIListCallback<String>) {
        performCall(Method.getCountries, null, callback)
    }

    //endregion
    //region Profile

    /**
     * Fetches profiles matching the criteria
     * @param criteria Defined search conditions
     * @param callback Expects a [RealmBriefUser] list in the response
     */
    fun getProfiles(criteria: Criteria?, callback: APIListCallback<RealmBriefUser>) {
        // A null criteria sends the request without a "params" key.
        val parameters = criteria?.map()
        performCall(Method.getProfiles, parameters, callback)
    }

    /**
     * Fetches Sweet or Hot profiles
     * @param callback Expects a [SweetOrHotGirl] list in the response
     */
    fun getSweetOrHot(callback: APIListCallback<SweetOrHotGirl>) {
        performCall(Method.sweetOrHotContent, null, callback)
    }

    /**
     * Triggers a server-side Like on a target profile
     * @param id Target User id
     * @param callback Expects a list response
     */
    fun sweetOrHotLike(id: Int, callback: APIListCallback<ResponseBody>) {
        val parameters = mapOf("id" to id)
        // The target id is the only parameter.
        performCall(Method.sweetOrHotLike, parameters, callback)
    }

    /**
     * Triggers a server-side Favorite assigning on a target profile
     * @param id Target User id
     * @param callback Expects a list response
     */
    fun sweetOrHotFavorite(id: Int, callback: APIListCallback<ResponseBody>) {
        val parameters = mapOf("id" to id)
        performCall(Method.sweetOrHotFavorite, parameters, callback)
    }

    /**
     * Manage the user black list
     * @param id Target User id
     * @param action out of Add or Remove
     * @param callback Expects Ping response
     */
    fun manageBlackList(id: Int, action: ManageActions, callback: APICallback<Any>) {
        // The action string and the target id travel together under fixed keys.
        val parameters = mapOf("action" to action.parameter, "id" to id)
        performCall(Method.manageBlackList, parameters, callback)
    }

    /**
     * Manage user Favorite list
     * @param id Target User id
     * @param action out of Add or Remove
     * @param callback Expects Ping response
     */
    fun manageFavorite(id: Int, action: ManageActions, callback: APICallback<Any>) {
        val parameters = mapOf("action" to action.parameter, "id" to id)
        performCall(Method.manageFavorite, parameters, callback)
    }

    /**
     * Fetches a list of currently blocked user ids
     * @param callback Expects an Int response. User ids for the blocked profiles
     */
    fun getBlockedUsers(callback: APIListCallback<Int>) {
        performCall(Method.getBlockedProfileIDs, null, callback)
    }

    /**
     * Fetches a complete profile of a female profile
     * @param id Target User id
     * @param callback Expects a [RealmFemaleProfile] response
     */
    fun getProfile(id: Int, callback: APICallback<RealmFemaleProfile>) {
        val parameters = mapOf("id" to id)
        performCall(Method.getProfile, parameters, callback)
    }

    //endregion

    private fun createCall(method: Method, params: Map<String, Any?>?): Call {
        val json = buildRequestString(method, params)
        // Logs only the method name, not the parameters.
        println(">>: ${method.name}")
        val body = RequestBody.create(mimeTypeJSON, json)
        val request = Request.Builder()
            .url(serviceURL)
            .header("Version:", "android-1.08")
            .post(body).build()
        return client.newCall(request)
    }

    private fun buildRequestString(method: Method, params: Map<String, Any?>?): String {
        // The getProfile and getOwnProfile constants both go out under the wire name "getProfile".
        // The enum constant still picks the response type in getType, so the two decode to
        // different models. For example, getOwnProfile with no params serializes as
        // {"method":"getProfile","token":...}.
        val messageMap = mutableMapOf<String, Any>("method" to if (method.isProfileCall()) "getProfile" else method.name)
        params?.let { messageMap["params"] = it }
        // The token is attached only when isSecure() is true. The map keeps insertion order, so
        // the JSON reads method, then params (if any), then token.
        if (method.isSecure()) messageMap["token"] = token
        return converter.toJson(messageMap)
    }

    private fun <T> performCall(method: Method, params: Map<String, Any?>?, callback: APICallback<T>) {
        val call = createCall(method, params)
        // The response Type comes from the Method, not from T. getType must describe the same
        // model the callback expects. A mismatch is not caught here and only shows up when the
        // callback uses the value. Methods missing from getType fall back to Response<Any>.
        call.enqueue(createCallback(callback, method.getType()))
    }

    /**
     * This overload is chosen at compile time for APIListCallback. For methods sent through it,
     * getType must return a ListResponse type, or decoding targets the wrong envelope.
     */
    private fun <T> performCall(method: Method, params: Map<String, Any?>?, callback: APIListCallback<T>) {
        val call = createCall(method, params)
        call.enqueue(createListCallback(callback, method.getType()))
    }

    /**
     * OkHttp calls back on its own threads, so every outcome is posted to the main looper.
     * Transport failures map to networkError. Any exception while decoding maps to parsingError.
     * Server error codes are passed through unchanged.
     */
    private fun <T> createCallback(callback: APICallback<T>, type: Type): Callback {
        return object: Callback {
            override fun onFailure(call: Call, e: IOException) {
                handler.post { callback.onFailure(ResponseCode.networkError.code, e.localizedMessage) }
            }

            override fun onResponse(call: Call, response: okhttp3.Response) {
                // string() consumes the body, so it is read once and the same json text is reused
                // for the customError lookup.
                val json = response.body?.string()
                println("<< ${response.code}")
                try {
                    // The unchecked cast is unavoidable: T is erased at runtime, so the envelope
                    // is decoded through the Type token instead.
                    @Suppress("UNCHECKED_CAST")
                    val result = converter.fromJson<net.taltetix.app.models.Response<T>>(json, type)
                    if (result.isSuccessful()) {
                        handler.post { callback.onSuccess(result.data) }
                    } else {
                        handler.post {
                            // For customError the message is not taken from result.description. The
                            // raw body is parsed a second time as CustomError and its
                            // data.description is used.
                            if (result.code == ResponseCode.customError.code)
                                callback.onFailure(result.code, getDescriptionFromCustomError(json))
                            else
                                callback.onFailure(result.code, result.description)
                        }
                    }
                } catch (e: Exception) {
                    handler.post { callback.onFailure(ResponseCode.parsingError.code, e.localizedMessage) }
                }
            }
        }
    }

    private fun <T> createListCallback(callback: APIListCallback<T>, type: Type): Callback {
        return object: Callback {
            override fun onFailure(call: Call, e: IOException) {
                handler.post { callback.onFailure(ResponseCode.networkError.code, e.localizedMessage) }
            }

            override fun onResponse(call: Call, response: okhttp3.Response) {
                val json = response.body?.string()
                println("<< ${response.code}")
                try {
                    @Suppress("UNCHECKED_CAST")
                    val result = converter.fromJson<ListResponse<T>>(json, type)
                    if (result.isSuccessful) {
                        handler.post { callback.onSuccess(result.data) }
                    } else {
                        handler.post {
                            if (result.code == ResponseCode.customError.code)
                                callback.onFailure(result.code, getDescriptionFromCustomError(json))
                            else
                                callback.onFailure(result.code, result.description)
                        }
                    }
                } catch (e: Exception) {
                    handler.post { callback.onFailure(ResponseCode.parsingError.code, e.localizedMessage) }
                }
            }
        }
    }

    /**
     * Returns "Custom Error" when data or its description is null, or when parsing throws
     * IOException.
     */
    internal fun getDescriptionFromCustomError(body: String?): String {
        val parser = JsonParser()
        try {
            val json = parser.parse(body)
            val customError = Gson().fromJson(json, CustomError::class.java)
            // The description lives under data in the custom error body, not at the top level like
            // result.description.
            return customError.data?.description ?: "Custom Error"
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return "Custom Error"
    }

    private fun createUploadCall(type: UploadType, file: File): Call {
        // Only the file extension is checked, case-insensitively: "photo.JPG" gives image/jpeg,
        // and "photo.gif" is rejected.
        val mimeType: MediaType? = getMimeType(file.extension)
        // This throws synchronously out of uploadImage before anything is enqueued, so the
        // callback is not invoked for an unsupported extension.
        if (mimeType == null) throw UnsupportedOperationException("Only PNG and JPG formats are supported")
        val body: RequestBody = createUploadRequestBody(type, file, mimeType)
        val request: Request = Request.Builder()
            .url(getUploadURL(type))
            .post(body)
            .build()
        return client.newCall(request)
    }

    /**
     * Multipart form with three parts: the upload type value, the file name as a plain field, and
     * the file itself under the same name.
     */
    private fun createUploadRequestBody(type: UploadType, file: File, mime: MediaType): RequestBody {
        return MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("type", type.value)
            .addFormDataPart("fileName", file.name)
            .addFormDataPart("file", file.name, RequestBody.create(mime, file))
            .build()
    }

    private fun getMimeType(extension: String): MediaType? {
        return when (extension.toLowerCase()) {
            "png" -> mimeTypePNG
            "jpg", "jpeg" -> mimeTypeJPG
            else -> null
        }
    }

    /**
     * As an expression, this when must cover every UploadType, so a new upload type has to be
     * mapped to an endpoint here. Both attachment kinds share one URL and are told apart by the
     * "type" form part.
     */
    private fun getUploadURL(type: UploadType): String {
        return when (type) {
            UploadType.manPhoto -> photoURL
            UploadType.attachment, UploadType.attachmentAdmin -> attachmentURL
        }
    }

    /**
     * The upload endpoint answers with a bare integer, not the JSON envelope. A body of "42" gives
     * onSuccess(42). A body like "error", or no body at all, gives onFailure(parsingError, body).
     * isAlive() is checked on the main thread at delivery, so results for a receiver that is gone
     * are dropped.
     */
    private fun createUploadCallback(callback: UploadCallback): Callback {
        return object: Callback {
            override fun onFailure(call: Call, e: IOException) {
                handler.post { if (callback.isAlive())
                    callback.onFailure(ResponseCode.networkError.code, e.localizedMessage) }
            }

            override fun onResponse(call: Call, response: okhttp3.Response) {
                val body = response.body?.string()
                // Parsing is strict, so a body with surrounding whitespace or a non-numeric id
                // fails as parsingError.
                when (val photoId = body?.toIntOrNull()) {
                    null -> handler.post { if (callback.isAlive())
                        callback.onFailure(ResponseCode.parsingError.code, body ?: "") }
                    else -> handler.post { if (callback.isAlive())
                        callback.onSuccess(photoId) }
                }
            }
        }
    }

    /**
     * The parameter string is the value sent as "action" in manageBlackList and manageFavorite.
     */
    enum class ManageActions(val parameter: String) {
        Actions_REMOVE("remove"),
        Actions_ADD("add")
    }

    /**
     * The type string is sent as "type" in reportStatus.
     */
    enum class UserStatusEnum(val type: String) {
        Status_VIDEOSTREAM("videoStream"),
        Status_PUSHID("pushID")
    }

    enum class NotificationType {
        live,
        letter
    }

    @Suppress("EnumEntryName", "unused")
    private enum class Method {
        login,
        logout,
        register,
        resetPassword,
        changePassword,
        loginViaFacebook,
        attachFacebookAccount,
        detachFacebookAccount,
        getProfile,
        getOwnProfile,
        getProfiles,
        sweetOrHotContent,
        sweetOrHotLike,
        sweetOrHotFavorite,
        editProfile,
        manageFavorite,
        getCorrespondence,
        getLetters,
        readLetter,
        deleteLetter,
        deleteLetters,
        sendLetter,
        getCountries,
        getPrices,
        getProducts,
        validatePurchase,
        contactAdministration,
        reportStatus,
        getNewLetters,
        getBalance,
        getContacts,
        deleteContact,
        sendInvite,
        reportContent,
        manageBlackList,
        getBlockedProfileIDs,
        setCamStatus,
        ping,
        clearNotifications;

        /**
         * These methods work before login, so they go out without a token. Every other method,
         * including any constant added later, defaults to secure.
         */
        fun isSecure(): Boolean = when (this) {
            login, register, resetPassword, loginViaFacebook, getCountries     -> false
            else                                    -> true
        }

        /**
         * Any additional profile-style method must be listed here to be renamed on the wire.
         */
        fun isProfileCall() = when(this) {
            getProfile, getOwnProfile   -> true
            else                        -> false
        }

        /**
         * Each TypeToken subclass captures the full generic envelope, so Gson can rebuild
         * Response<T> or ListResponse<T> with the right element type.
         */
        fun getType(): Type = when (this) {
            login               -> object: TypeToken<Response<Token>>() { }.type
            loginViaFacebook    -> object: TypeToken<Response<Token>>() { }.type
            register            -> object: TypeToken<Response<Token>>() { }.type
            getProfile          -> object: TypeToken<Response<RealmFemaleProfile>>() { }.type
            getProfiles         -> object: TypeToken<ListResponse<RealmBriefUser>>() { }.type
            sweetOrHotContent   -> object: TypeToken<ListResponse<SweetOrHotGirl>>() { }.type
            sweetOrHotLike      -> object: TypeToken<ListResponse<SweetOrHotGirl>>() { }.type
            sweetOrHotFavorite  -> object: TypeToken<ListResponse<SweetOrHotGirl>>() { }.type
            getCountries        -> object: TypeToken<ListResponse<String>>() { }.type
            getCorrespondence   -> object: TypeToken<ListResponse<RealmCorrespondence>>() { }.type
            getContacts         -> object: TypeToken<ListResponse<RealmBriefUser>>() { }.type
            getOwnProfile       -> object: TypeToken<Response<RealmOwnMaleProfile>>() { }.type
            editProfile         -> object: TypeToken<Response<Any>>() { }.type
            getBalance          -> object: TypeToken<Response<Int>>() { }.type
            getProducts         -> object: TypeToken<ListResponse<Product>>() { }.type
            getPrices           -> object: TypeToken<ListResponse<ServicePrice>>() { }.type
            getLetters          -> object: TypeToken<ListResponse<Letter>>() { }.type
            readLetter          -> object: TypeToken<Response<Letter>>() { }.type
            sendLetter          -> object: TypeToken<Response<Int>>() { }.type
            getBlockedProfileIDs-> object: TypeToken<ListResponse<Int>>() { }.type
            attachFacebookAccount -> object: TypeToken<Response<Token>>() { }.type
            // These are listed explicitly but resolve to the same type as the else branch.
            setCamStatus, reportStatus, ping, sendInvite    -> object: TypeToken<Response<Any>>() { }.type
            else                -> object: TypeToken<Response<Any>>() { }.type
        }
    }
}
