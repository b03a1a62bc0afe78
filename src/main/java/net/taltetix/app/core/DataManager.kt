/*
 * Keeps a local Realm database in step with a remote server API, and hands out live query results
 * for letters, conversations, user profiles and correspondence. Most getters run a local query,
 * start a server request and return the local results at once. When the callback succeeds, server
 * objects are written with copyToRealmOrUpdate, so the returned RealmResults show the change
 * later. Conversation helpers check whether a transaction is already open and either write
 * directly or wrap the change in executeTransaction, so they work inside or outside one.
 * Own-profile edits follow a fixed order: startOwnProfileEditing opens a transaction, the caller
 * changes ownProfile, then saveOwnProfile commits and sends it, with cancelOwnProfileEditing
 * writing the backup back on failure.
 */
package net.taltetix.app.core

import android.app.Activity
import android.content.Context
import android.util.Log
import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import net.taltetix.app.core.network.APICallback
import net.taltetix.app.core.network.APIListCallback
import net.taltetix.app.core.network.ServerAPI
import net.taltetix.app.core.webrtc.ServiceMessage
import net.taltetix.app.models.ConversationInfo
import net.taltetix.app.models.Criteria
import net.taltetix.app.models.Letter
import net.taltetix.app.models.Message
import net.taltetix.app.models.RealmBriefUser
import net.taltetix.app.models.RealmConversation
import net.taltetix.app.models.RealmCorrespondence
import net.taltetix.app.models.RealmFemaleProfile
import net.taltetix.app.models.RealmOwnMaleProfile
import net.taltetix.app.utils.CountriesParser

/**
 * Each instance gets a Realm when it is built. The context is used only to show error
 * notifications; when it is null, failures are only logged or ignored.
 */
class DataManager(private val context: Context?) {
    /**
     * Read by every method and replaced only in getOnlineProfiles. Realm instances may only be
     * used on the thread that opened them.
     */
    private var database: Realm = Realm.getDefaultInstance()

    /**
     * Loaded once at construction and null when no own profile is stored yet; getOwnProfile
     * creates the record with primary key 0 in that case.
     */
    private var ownProfile: RealmOwnMaleProfile? =
        database.where(RealmOwnMaleProfile::class.java).findFirst()

    /**
     * Returns the cached letters for one correspondent sorted by id without waiting for the
     * network; the server result is merged in later, and the live results pick it up.
     */
    fun getLetters(id: Int): RealmResults<Letter> {
        val letters = database.where(Letter::class.java).equalTo("correspondendId", id).findAll().sort("id")
        ServerAPI.shared.getLetters(id, object : APIListCallback<Letter> {
            override fun onSuccess(data: List<Letter>?) {
                data?.let { serverObjects ->
                    for (currentLetter in serverObjects)
                        // The correspondent id is set on each server letter before saving, so the
                        // correspondendId query above matches them.
                        currentLetter.correspondendId = id
                    database.executeTransaction { database ->
                        database.copyToRealmOrUpdate(serverObjects)
                    }
                }
            }

            override fun onFailure(code: Int, message: String?) {
                context?.let {
                    // A failure shows an alert only when a context was given; the cached letters
                    // stay as they were.
                    NotificationsManager.showNotificationInAlertWindow(code, it)
                }
            }
        })

        return letters
    }


    /**
     * Inserts or replaces by primary key, so a letter whose id is already stored overwrites the
     * stored copy.
     */
    fun addLetter(letter: Letter) {
        database.executeTransaction { database ->
            database.copyToRealmOrUpdate(letter)
        }
    }

    /**
     * Reports the letter as read. For letters not flagged free, the returned letter is stored
     * under the given correspondent and the coin balance is fetched again. For free letters the
     * response is discarded.
     */
    fun readLetter(id: Long, correspondendId: Int, isFreeLetter: Boolean = false) {
        ServerAPI.shared.readLetter(id, object : APICallback<Letter> {
            override fun onSuccess(data: Letter?) {
                if (data != null && !isFreeLetter) {
                    data.correspondendId = correspondendId
                    database.executeTransaction { database ->
                        database.copyToRealmOrUpdate(data)
                    }
                    // The balance refresh runs through a new DataManager from getInstance, not
                    // through this instance.
                    DataManager.getInstance().updateBalance()
                }
            }

            override fun onFailure(code: Int, message: String?) {
                context?.let {
                    NotificationsManager.showNotificationInAlertWindow(code, it)
                }
            }
        })
    }

    /**
     * Sends the camera flag and ignores success; a failure is only logged, with no local state
     * kept.
     */
    fun setCamStatus(value: Boolean) {
        ServerAPI.shared.setCamStatus(value, object : APICallback<Any> {
            override fun onSuccess(data: Any?) {
            }

            override fun onFailure(code: Int, message: String?) {
                Log.d("Result", "Status: $message")
            }
        })
    }

    /**
     * Sends the invite with no local record kept; a failure is only logged.
     */
    fun sendInvite(userId: Int, text: String) {
        ServerAPI.shared.sendInvite(userId, text, object : APICallback<Any> {
            override fun onSuccess(data: Any?) {

            }

            override fun onFailure(code: Int, message: String?) {
                Log.d("Result", "error send invite")
            }

        })

    }

    /**
     * Reports the user status together with the optional Firebase token; both outcomes are only
     * logged.
     */
    fun reportStatus(type: ServerAPI.UserStatusEnum, firebaseToken: String?) {
        ServerAPI.shared
            .reportStatus(type, firebaseToken, object : APICallback<Any> {
                override fun onSuccess(data: Any?) {
                    Log.d("Result", "Firebase Token reported")
                }

                override fun onFailure(code: Int, message: String?) {
                    Log.d("Result", "$code")
                }

            })
    }


    /**
     * Local read only; no server request is made, and messages are matched by userId.
     */
    fun getConversationMessages(ladyId: Int): RealmResults<Message> {
        return database.where(Message::class.java).equalTo("userId", ladyId).findAll()
    }


    /**
     * A missing conversation is created here, so this call may write to the database. Use
     * conversationWithoutAutocreate to look one up without creating it.
     */
    fun getConversation(userId: Int): RealmConversation? {
        return database.where(RealmConversation::class.java).equalTo("userId", userId).findFirst()
            ?: createConversationIfNeeded(userId)

    }

    fun conversationWithoutAutocreate(userId: Int): RealmConversation? {
        return database.where(RealmConversation::class.java).equalTo("userId", userId).findFirst()
    }


    fun getConversations(): RealmResults<RealmConversation> {
        return database.where(RealmConversation::class.java).findAll()
    }

    /**
     * Conversations whose status is anything other than Status.none; the field is compared with
     * the enum constant's name.
     */
    fun getActiveConversations(): RealmResults<RealmConversation> {
        return database.where(RealmConversation::class.java)
            .notEqualTo("status", Status.none.name).findAll()
    }

    /**
     * In one transaction, adds a system welcome message if the conversation has none, then marks
     * it read. It uses executeTransaction without checking for an open transaction, so it must be
     * called outside one. A null conversation still opens and commits an empty transaction.
     */
    fun prepareConversationForStart(conversation: RealmConversation?) {
        database.executeTransaction {
            // When messages is null, size == 0 is false, so only a present, empty list gets the
            // welcome message.
            if (conversation != null && conversation.messages?.size == 0) {
                val welcome = Message(
                    conversation.userId,
                    ServiceMessage.WELCOME.message,
                    Date()
                )

                // Computed inside the transaction from the highest stored message id. For example,
                // if the highest id is 41, the welcome message gets 42.
                val newIndex = getIdForMessage()
                welcome.setType(MessageType.typeSystem)
                welcome.id = newIndex

                conversation.add(welcome)
            }
            conversation?.markAsRead()
        }
    }


    /**
     * Does nothing when the conversation is missing or already approved; unlike getConversation,
     * it never creates one.
     */
    fun approveConversation(userId: Int) {
        val conversation =
            database.where(RealmConversation::class.java).equalTo("userId", userId).findFirst()
        if (conversation != null && !conversation.isApproved) {
            // Realm does not allow a transaction to be nested, so when the caller already holds
            // one the flag is written directly and committed with the caller's changes.
            if (database.isInTransaction)
                conversation.isApproved = true
            else
                database.executeTransaction {
                    conversation.isApproved = true
                }
        }
    }

    /**
     * Always opens its own transaction, so it must not be called while one is open.
     */
    fun conversationMarkAsRead(conversation: RealmConversation?) {
        database.executeTransaction {
            conversation?.markAsRead()
        }
    }


    /**
     * getConversation may create the conversation; it checks for an open transaction itself, so it
     * runs before the write below.
     */
    fun conversationStart(userId: Int) {
        val conversation = getConversation(userId)
        if (database.isInTransaction) {
            conversation?.start()
        } else {
            database.executeTransaction {
                conversation?.start()
            }
        }
    }

    /**
     * Acts only when the conversation currently has a stream; otherwise nothing is written.
     */
    fun conversationStopVideo(userId: Int) {
        val conversation = getConversation(userId)
        if (conversation != null && conversation.hasStream) {
            if (database.isInTransaction) {
                conversation.stopVideo()
            } else {
                database.executeTransaction {
                    conversation.stopVideo()
                }
            }
        }
    }


    /**
     * Same pattern as conversationStart: the lookup may create the conversation, then terminate
     * runs in the caller's transaction or in a new one.
     */
    fun conversationTerminate(userId: Int) {
        val conversation = getConversation(userId)
        if (database.isInTransaction) {
            conversation?.terminate()
        } else {
            database.executeTransaction {
                conversation?.terminate()
            }
        }
    }

    /**
     * The target conversation is found, or created, by the message's userId.
     */
    fun conversationAddMessage(message: Message) {
        val conversation = getConversation(message.userId)
        if (!database.isInTransaction) {
            database.executeTransaction {
                conversation?.add(message)
            }
        } else {
            conversation?.add(message)
        }
    }

    /**
     * Marks that the other user's stream is present; a missing conversation is created first by
     * getConversation.
     */
    fun conversationAddStream(userId: Int) {
        val conversation = getConversation(userId)
        if (database.isInTransaction) {
            conversation?.hasStream = true
        } else {
            database.executeTransaction {
                conversation?.hasStream = true
            }
        }
    }

    /**
     * Clears the stream flag only if it is set, so no transaction is opened when there is nothing
     * to change.
     */
    fun conversationRemoveStream(userId: Int) {
        val conversation = getConversation(userId)
        if (conversation != null && conversation.hasStream) {
            if (database.isInTransaction) {
                conversation.hasStream = false
            } else {
                database.executeTransaction {
                    conversation.hasStream = false
                }
            }
        }
    }

    /**
     * Opens a transaction without checking for an open one, so unlike the helpers above it must be
     * called outside a transaction.
     */
    fun conversationStartVideo(userId: Int) {
        val conversation = getConversation(userId)
        database.executeTransaction {
            conversation?.startVideo()
        }
    }

    /**
     * Resets every conversation to Status.none and clears both stream flags. For example,
     * getActiveConversations returns no conversations afterwards.
     */
    fun clearConversationsStatus() {
        val conversations = database.where(RealmConversation::class.java).findAll()
        if (database.isInTransaction) {
            for (conversation in conversations) {
                conversation.setStatus(Status.none)
                conversation.hasStream = false
                conversation.ownStream = false
            }
        } else {
            database.executeTransaction {
                for (conversation in conversations) {
                    conversation.setStatus(Status.none)
                    conversation.hasStream = false
                    conversation.ownStream = false
                }
            }
        }
    }

    /**
     * Empties all eight model classes in one transaction, so they are cleared together or not at
     * all.
     */
    fun deleteAllDataFromRealm() {
        database.executeTransaction { realm ->
            realm.where(RealmOwnMaleProfile::class.java).findAll().deleteAllFromRealm()
            realm.where(RealmFemaleProfile::class.java).findAll().deleteAllFromRealm()
            realm.where(Letter::class.java).findAll().deleteAllFromRealm()
            realm.where(Message::class.java).findAll().deleteAllFromRealm()
            realm.where(RealmBriefUser::class.java).findAll().deleteAllFromRealm()
            realm.where(ConversationInfo::class.java).findAll().deleteAllFromRealm()
            realm.where(RealmConversation::class.java).findAll().deleteAllFromRealm()
            realm.where(RealmCorrespondence::class.java).findAll().deleteAllFromRealm()


        }

    }

    /**
     * The next id is the current maximum plus one, or 1 when there are no messages and max returns
     * null. For example, ids 3 and 7 give 8; deleting message 7 would make 7 the next id again.
     */
    fun getIdForMessage(): Long {
        return (database.where(Message::class.java).max("id")?.toLong())?.plus(1) ?: 1
    }

    /**
     * Same rule as getIdForMessage, applied to conversation ids.
     */
    private fun getIdForConversation(): Int {
        return (database.where(RealmConversation::class.java).max("id")?.toInt())?.plus(1) ?: 1
    }

    /**
     * Creates a conversation only when none exists for the user. It then queries again, so the
     * caller gets the managed object and not the unmanaged one passed to copyToRealm.
     */
    fun createConversationIfNeeded(userId: Int): RealmConversation? {
        val oldConversation =
            database.where(RealmConversation::class.java).equalTo("userId", userId).findFirst()
        if (oldConversation == null) {
            val newConversation = RealmConversation(getIdForConversation(), userId)
            if (database.isInTransaction) {
                database.copyToRealm(newConversation)
            } else {
                database.executeTransaction {
                    database.copyToRealm(newConversation)
                }
            }
            // Runs after the conversation is stored because createConversationInfo looks it up by
            // userId; it also needs the user's RealmBriefUser to be stored already.
            createConversationInfo(userId)
        }
        return database.where(RealmConversation::class.java).equalTo("userId", userId).findFirst()
    }


    /**
     * Links the conversation and the brief profile in a ConversationInfo whose id equals the
     * conversation id. If either is missing, nothing is created. createConversationIfNeeded calls
     * this only right after it creates a conversation, so an absent profile at that moment means
     * no info through that path.
     */
    private fun createConversationInfo(userId: Int) {
        val conversation =
            database.where(RealmConversation::class.java).equalTo("userId", userId).findFirst()
        val profile = database.where(RealmBriefUser::class.java).equalTo("id", userId).findFirst()
        if (conversation != null && profile != null) {
            val conversationInfo = ConversationInfo(
                conversation.id,
                userId,
                conversation = conversation,
                profile = profile
            )
            if (database.isInTransaction) {
                database.copyToRealm(conversationInfo)
            } else {
                database.executeTransaction {
                    it.copyToRealm(conversationInfo)
                }
            }
        }

    }

    /**
     * The local isBlocked flag is cleared only after the server confirms; on failure nothing
     * changes locally.
     */
    fun unblockUser(id: Int) {
        ServerAPI.shared.manageBlackList(
            id,
            ServerAPI.ManageActions.Actions_REMOVE,
            object : APICallback<Any> {
                override fun onSuccess(data: Any?) {
                    Log.d("Result", "$id")
                    val user = database.where(RealmBriefUser::class.java).equalTo("id", id).findFirst()
                    database.executeTransaction {
                        // The user is looked up before the transaction; when no local user exists,
                        // the transaction commits with no change.
                        if (user != null)
                            user.isBlocked = false
                    }
                }

                override fun onFailure(code: Int, message: String?) {
                    context?.let {
                        NotificationsManager.showNotificationInAlertWindow(
                            code,
                            it
                        )
                    }
                }

            })

    }

    /**
     * Returns cached users that are online and not blocked, highest id first, then refreshes them
     * from the server.
     */
    fun getOnlineProfiles(): RealmResults<RealmBriefUser> {
        // Replaces this instance's Realm, so every later call on this DataManager uses the new
        // instance; the one it replaces is closed.
        val previousDatabase = database
        database = Realm.getDefaultInstance()
        previousDatabase.close()

        val profiles =
            database.where(RealmBriefUser::class.java).equalTo("isOnline", true)
                .equalTo("isBlocked", false).findAll().sort("id", Sort.DESCENDING)
        ServerAPI.shared.getProfiles(
            Criteria(isOnline = true),
            object : APIListCallback<RealmBriefUser> {
                override fun onSuccess(data: List<RealmBriefUser>?) {
                    data?.let { serverObjects ->

                        for (user in serverObjects) {
                            // Carries the local favorite, blocked and contact flags onto the
                            // server objects, so the overwrite below does not lose them.
                            initBriefUser(user)
                        }
                        // In one transaction, every user currently shown as online is marked
                        // offline, then the server list is written. For example, with local online
                        // users 4 and 9 and a response of 9 and 12, user 4 stays offline, while 9
                        // and 12 take the isOnline values the server sent.
                        database.executeTransaction { database ->

                            for (user in profiles) {
                                user.isOnline = false
                            }

                            database.copyToRealmOrUpdate(serverObjects)
                        }
                    }
                }

                override fun onFailure(code: Int, message: String?) {
                    context?.let { NotificationsManager.showNotificationInAlertWindow(code, context) }
                }

            })
        return profiles
    }

    /**
     * Same flow as getOnlineProfiles, but with the favorite flag and without replacing the Realm
     * instance.
     */
    fun getFavoriteProfiles(): RealmResults<RealmBriefUser> {
        val profiles =
            database.where(RealmBriefUser::class.java).equalTo("isFavorite", true)
                .equalTo("isBlocked", false).findAll().sort("id", Sort.DESCENDING)
        ServerAPI.shared.getProfiles(
            Criteria(isFavorite = true),
            object : APIListCallback<RealmBriefUser> {
                override fun onSuccess(data: List<RealmBriefUser>?) {
                    data?.let { serverObjects ->

                        for (user in serverObjects) {
                            initBriefUser(user)
                        }
                        database.executeTransaction { database ->

                            for (user in profiles) {
                                // Clearing every current favorite before the write means users
                                // missing from the server list stop being favorites locally.
                                user.isFavorite = false
                            }

                            database.copyToRealmOrUpdate(serverObjects)
                        }
                    }
                }

                override fun onFailure(code: Int, message: String?) {
                    context?.let { NotificationsManager.showNotificationInAlertWindow(code, context) }
                }

            })
        return profiles
    }

    /**
     * Infos for unblocked profiles that are contacts, combined with or() with infos whose
     * conversation is approved and whose profile is unblocked, sorted by id.
     */
    fun getConversationsInfo(): RealmResults<ConversationInfo> {
        val infos: RealmResults<ConversationInfo> = database.where(ConversationInfo::class.java)
            .equalTo("profile.isContact", true).equalTo("profile.isBlocked", false).or()
            .equalTo("conversation.isApproved", true).equalTo("profile.isBlocked", false)
            .findAll().sort("id")

        ServerAPI.shared.getContacts(object : APIListCallback<RealmBriefUser> {
            override fun onSuccess(data: List<RealmBriefUser>?) {
                data?.let { serverObjects ->
                    for (remoteUser in serverObjects) {
                        initBriefUser(remoteUser)
                        // Every user returned by getContacts is marked as a contact before saving.
                        remoteUser.isContact = true
                    }

                    database.executeTransaction { database ->
                        database.copyToRealmOrUpdate(serverObjects)
                    }

                    // Runs after the transaction has committed. createConversationIfNeeded opens
                    // its own transaction and can now find the saved profiles, which it needs to
                    // build each ConversationInfo. Existing conversations are left unchanged.
                    for (user in serverObjects)
                        createConversationIfNeeded(user.id)
                }
            }

            override fun onFailure(code: Int, message: String?) {
                context?.let { NotificationsManager.showNotificationInAlertWindow(code, context) }
            }

        })
        return infos
    }

    /**
     * Only raises flags, copying a true value from the stored user with the same id; a flag
     * already true on the server object is never cleared. For example, if local user 5 is a
     * favorite and the server copy says false, it becomes true. It changes and returns the same
     * object it was given.
     */
    private fun initBriefUser(remoteUser: RealmBriefUser): RealmBriefUser {
        val userId = remoteUser.id

        if (userIsFavorite(userId))
            remoteUser.isFavorite = true
        if (userIsBlocked(userId))
            remoteUser.isBlocked = true
        if (userIsContact(userId))
            remoteUser.isContact = true
        return remoteUser
    }

    /**
     * Cached correspondence with unblocked profiles, in server order through the priority field.
     */
    fun getCorrespondence(): RealmResults<RealmCorrespondence> {
        val correspondence = database.where(RealmCorrespondence::class.java)
            .equalTo("profile.isBlocked", false).findAll().sort("priority")
        ServerAPI.shared.getCorrespondence(object : APIListCallback<RealmCorrespondence> {
            override fun onSuccess(data: List<RealmCorrespondence>?) {
                data?.let { serverObjects ->
                    var index = -1
                    for (currentCorrespondence in serverObjects) {
                        index += 1
                        currentCorrespondence.priority = index
                        // An entry without a profile is saved as it arrived.
                        currentCorrespondence.profile?.let { initBriefUser(it) }
                    }
                    database.executeTransaction { database ->
                        database.copyToRealmOrUpdate(serverObjects)
                    }
                }
            }

            override fun onFailure(code: Int, message: String?) {
                context?.let { NotificationsManager.showNotificationInAlertWindow(code, context) }
            }

        })
        return correspondence

    }

    /**
     * Fetches the ids of blocked users and marks or fetches the matching local users; a null list
     * changes nothing.
     */
    fun updateBlackList() {
        ServerAPI.shared.getBlockedUsers(object : APIListCallback<Int> {
            override fun onSuccess(data: List<Int>?) {
                data?.let {
                    updateBlockedUsers(it)
                }
            }

            override fun onFailure(code: Int, message: String?) {
                context?.let { NotificationsManager.showNotificationInAlertWindow(code, context) }
            }

        })
    }

    /**
     * Local read only; there is no server refresh.
     */
    fun getBlackList(): RealmResults<RealmBriefUser> {
        return database.where(RealmBriefUser::class.java).equalTo("isBlocked", true).findAll()
    }

    /**
     * Removes the correspondent's letters and the correspondence entry in one transaction. The
     * change is local only, and the RealmBriefUser is kept.
     */
    fun deleteCorrespondence(id: Int) {
        database.executeTransaction {
            val letters =
                database.where(Letter::class.java).equalTo("correspondendId", id).findAll()
            letters?.deleteAllFromRealm()

            val correspondence = database.where(RealmCorrespondence::class.java).equalTo("id",id).findFirst()
            correspondence?.deleteFromRealm()
        }
    }


    /**
     * Marks the user blocked locally only, with no server call. This removes them from every live
     * result that filters on isBlocked == false. Nothing happens when no RealmBriefUser with this
     * id is stored.
     */
    fun blockCorrespondence(id: Int) {
        database.executeTransaction {
            val user = database.where(RealmBriefUser::class.java).equalTo("id", id).findFirst()
            if (user != null)
                user.isBlocked = true
        }
    }


    /**
     * Returns the stored profile, or creates an empty one holding only the id. The server response
     * fills it in later through copyToRealmOrUpdate.
     */
    fun getProfile(id: Int): RealmFemaleProfile? {
        var profile = database.where(RealmFemaleProfile::class.java).equalTo("id", id).findFirst()
        if (profile == null) {
            database.executeTransaction {
                profile = it.createObject(RealmFemaleProfile::class.java, id)
            }
        }
        ServerAPI.shared.getProfile(id, object : APICallback<RealmFemaleProfile> {
            override fun onSuccess(data: RealmFemaleProfile?) {
                data?.let { serverObject ->
                    database.executeTransaction { database ->
                        database.copyToRealmOrUpdate(serverObject)
                    }

                }
            }

            override fun onFailure(code: Int, message: String?) {
                context?.let { NotificationsManager.showNotificationInAlertWindow(code, context) }
            }

        })

        return profile
    }

    /**
     * Returns whatever brief user is stored now, which is null for the ids updateBlockedUsers
     * passes in. It then builds a new RealmBriefUser from the server's full profile. Server
     * failures are ignored.
     */
    fun getBlockedBriefProfile(id: Int): RealmBriefUser? {
        val profile = database.where(RealmBriefUser::class.java).equalTo("id", id).findFirst()
        ServerAPI.shared.getProfile(id, object : APICallback<RealmFemaleProfile> {
            override fun onSuccess(data: RealmFemaleProfile?) {
                data?.let { serverObject ->
                    database.executeTransaction { database ->
                        val briefUser = database.createObject(RealmBriefUser::class.java, serverObject.id)
                        briefUser.firstName = serverObject.firstName
                        briefUser.birthday = serverObject.birthday
                        briefUser.country = serverObject.country
                        briefUser.city = serverObject.city
                        briefUser.profilePhoto = serverObject.profilePhoto
                        briefUser.isChating = serverObject.isChating
                        briefUser.isOnline = serverObject.isOnline
                        briefUser.isStreaming = serverObject.isStreaming
                        // Forced to true: within this class the method is called only for ids
                        // taken from the server's blocked list.
                        briefUser.isBlocked = true
                        briefUser.isFavorite = serverObject.isFavorite
                    }
                }
            }

            override fun onFailure(code: Int, message: String?) {
            }

        })

        return profile
    }

    /**
     * Returns the stored brief user, or a new placeholder holding only the id when none is stored.
     */
    fun getLocalBriefUser(id: Int): RealmBriefUser? {
        var profile = database.where(RealmBriefUser::class.java).equalTo("id", id).findFirst()
        if (profile == null)
            database.executeTransaction {
                profile = it.createObject(RealmBriefUser::class.java, id)
            }

        return profile
    }

    /**
     * The three flag checks below return false when no local user has this id.
     */
    fun userIsContact(id: Int): Boolean {
        val profile = database.where(RealmBriefUser::class.java).equalTo("id", id).findFirst()
        return profile != null && profile.isContact
    }

    fun userIsFavorite(id: Int): Boolean {
        val profile = database.where(RealmBriefUser::class.java).equalTo("id", id).findFirst()
        return profile != null && profile.isFavorite
    }

    fun userIsBlocked(id: Int): Boolean {
        val profile = database.where(RealmBriefUser::class.java).equalTo("id", id).findFirst()
        return profile != null && profile.isBlocked
    }

    /**
     * Null when the user is not stored locally.
     */
    fun getBriefUserProfilePhoto(userId: Int): Int? {
        val user = database.where(RealmBriefUser::class.java).equalTo("id", userId).findFirst()
        return user?.profilePhoto
    }

    /**
     * Creates the own-profile record with primary key 0 the first time and caches it in
     * ownProfile. The create uses executeTransaction, so the first call must come from outside a
     * transaction.
     */
    fun getOwnProfile(): RealmOwnMaleProfile {
        if (ownProfile == null) {
            database.executeTransaction {
                ownProfile = it.createObject(RealmOwnMaleProfile::class.java, 0)
            }
        }
        return ownProfile!!
    }

    /**
     * Cleans the server profile before storing it: the birthday is rewritten by getParsedDate, the
     * country goes through CountriesParser, and "Unknown" values become empty strings.
     */
    fun updateOwnProfile() {
        ServerAPI.shared.getOwnProfile(object : APICallback<RealmOwnMaleProfile> {
            override fun onSuccess(data: RealmOwnMaleProfile?) {
                data?.let { serverObject ->

                    serverObject.birthday = getParsedDate(serverObject.birthday)
                    serverObject.country = CountriesParser.getCountryWithoutFirstGaps(serverObject.country)

                    if (serverObject.occupation == "Unknown")
                        serverObject.occupation = ""


                    if (serverObject.character == "Unknown")
                        serverObject.character = ""

                    database.executeTransaction { database ->
                        database.copyToRealmOrUpdate(serverObject)
                        // The fresh values are also copied into the cached ownProfile, so holders
                        // of that object see them.
                        ownProfile?.setProfile(serverObject)
                    }
                }
            }

            override fun onFailure(code: Int, message: String?) {
                context?.let { NotificationsManager.showNotificationInAlertWindow(code, context) }
            }

        })
    }

    // Converts "yyyy/MM/dd" dates to "y-M-d"; other non-empty values are returned unchanged
    private fun getParsedDate(date: String?): String {


        // Null and empty input both end at the final return of an empty string.
        date?.let {
            var resultDate = it
            if (!resultDate.isEmpty()) {
                if (resultDate.indexOf("/") != -1) {

                    val inFormat = SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH)
                    // Input that contains a slash but does not match the pattern makes parse throw
                    // ParseException, which is not caught here.
                    val parsedDate = inFormat.parse(resultDate)
                    val calendar = Calendar.getInstance()
                    calendar.time = parsedDate
                    // The month is zero-based in Calendar, so 1 is added, and nothing is
                    // zero-padded. For example, "1990/03/07" becomes "1990-3-7".
                    resultDate =
                        calendar.get(Calendar.YEAR).toString() + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH)
                }

                return resultDate
            }

        }

        return ""
    }

    // Leaves a transaction open; saveOwnProfile or cancelOwnProfileEditing commits it
    fun startOwnProfileEditing(): RealmOwnMaleProfile {
        // The returned object is not managed by Realm and is filled from ownProfile by setProfile.
        // Callers keep it as the backup for cancelOwnProfileEditing.
        val newProfile = RealmOwnMaleProfile()

        // An open transaction is joined instead of nested, so the later commit in saveOwnProfile
        // also commits the caller's earlier writes.
        if (database.isInTransaction) {
            newProfile.setProfile(ownProfile)
        } else {
            database.beginTransaction()
            newProfile.setProfile(ownProfile)
        }

        return newProfile
    }

    /**
     * Commits whatever transaction is open and then sends newProfile to the server. Local changes
     * are visible before the server answers, and a failure writes the backup values back.
     */
    fun saveOwnProfile(
        newProfile: RealmOwnMaleProfile?,
        backupProfile: RealmOwnMaleProfile?
    ) {
        if (database.isInTransaction)
            database.commitTransaction()


        ServerAPI.shared.editProfile(newProfile,
            object : APICallback<Any> {
                override fun onSuccess(data: Any?) {
                }

                override fun onFailure(code: Int, message: String?) {
                    cancelOwnProfileEditing(backupProfile)
                    // The context is cast to Activity, so this notification path needs an Activity
                    // context.
                    context?.let { NotificationsManager.showErrorNotification(code, message, context as Activity) }
                }
            })
    }

    /**
     * Stores the balance from the server as coins and pushes the profile back. Null data or a
     * failure leaves everything unchanged.
     */
    fun updateBalance() {
        ServerAPI.shared.getBalance(object : APICallback<Int> {
            override fun onSuccess(data: Int?) {
                data?.let {
                    // Opens or joins a transaction and keeps a copy of the profile as it was, sets
                    // the coins, then saveOwnProfile commits it and sends the profile to the server.
                    val backupProfile = startOwnProfileEditing()
                    ownProfile?.coins = it
                    saveOwnProfile(ownProfile, backupProfile)
                }
            }

            override fun onFailure(code: Int, message: String?) {

            }

        })
    }

    /**
     * Sets the coins to 0 locally at once and sends the profile to the server. A server failure
     * restores the profile as it was before.
     */
    fun markUserHasNoCoins() {

        val backupProfile = startOwnProfileEditing()
        ownProfile?.coins = 0
        saveOwnProfile(ownProfile, backupProfile)
    }

    /**
     * Writes the backup values back into ownProfile. An open transaction is committed, not
     * cancelled, so any other writes in it are kept.
     */
    fun cancelOwnProfileEditing(backupProfile: RealmOwnMaleProfile?) {
        if (database.isInTransaction) {
            ownProfile?.setProfile(backupProfile)
            database.commitTransaction()
        } else {
            database.executeTransaction {
                ownProfile?.setProfile(backupProfile)
            }

        }
    }

    /**
     * Opens a transaction that stays open until commitUnsafeEditing. While it is open, the helpers
     * that check isInTransaction write directly into it, and those that always call
     * executeTransaction cannot be used.
     */
    fun beginUnsafeEditing() {
        database.beginTransaction()
    }

    /**
     * Commits everything written since beginUnsafeEditing, including writes made by the helpers in
     * the meantime.
     */
    fun commitUnsafeEditing() {
        database.commitTransaction()
    }

    private fun updateBlockedUsers(blocked: List<Int>) {
        // Ids left here have no local user yet and are fetched from the server
        val blockedIds = ArrayList<Int>()
        for (id in blocked) {
            blockedIds.add(id)
        }
        // Compares every stored user with every blocked id, and each match commits its own
        // transaction. For example, with blocked ids 3 and 8 and only user 3 stored, 3 is flagged
        // and 8 is fetched by getBlockedBriefProfile. Users stored as blocked but missing from the
        // list keep their flag.
        val briefUsers = database.where(RealmBriefUser::class.java).findAll()
        for (user in briefUsers) {
            for (id in blocked) {
                if (user != null && user.id == id) {
                    // Opens a transaction per match, so this must run outside an open transaction.
                    database.executeTransaction { user.isBlocked = true }
                    // For a Kotlin MutableList<Int> this removes the value and not an index, and
                    // only its first occurrence.
                    blockedIds.remove(id)
                }
            }

        }
        for (id in blockedIds) {
            getBlockedBriefProfile(id)
        }
    }

    companion object {
        /**
         * Builds a new DataManager on every call, with whatever context is passed in; the
         * companion caches nothing.
         */
        fun getInstance(context: Context? = null): DataManager {
            return DataManager(context)
        }
    }


}
