/*
 * Checks DataManager's editing of the own profile. startOwnProfileEditing returns a backup, and
 * that backup must be passed to saveOwnProfile or cancelOwnProfileEditing. The cancel and save
 * tests also assert that no Realm transaction is left open. start() opens the main screen and
 * waits for the profile's email, so every test edits a loaded profile. The john getter reads the
 * service's account to see what a save sent.
 */
package net.taltetix.app.core

import net.taltetix.app.Host
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** DataManager's editing of the own profile: start, then save (sent to the service) or cancel. */
@RunWith(RobolectricTestRunner::class)
class OwnProfileEditingTest {
    private lateinit var host: Host
    private val john get() = host.server.state.accounts[0]
    private val own get() = DataManager.getInstance().getOwnProfile()

    @Before fun start() {
        host = Host()
        host.main()
        host.until { own.email == "john@example.com" }
    }

    @After fun stop() = host.shutdown()

    @Test fun cancelPutsBackTheProfileAsEditingFoundIt() {
        val backup = DataManager.getInstance().startOwnProfileEditing()
        // Edits are made directly on the live own profile between start and cancel.
        own.firstName = "Jack"
        own.photos?.add(5)
        DataManager.getInstance().cancelOwnProfileEditing(backup)
        assertEquals("John", own.firstName)
        // Photos started empty, so the added 5 is gone after cancel.
        assertEquals(listOf<Int>(), own.photos)
        assertFalse(Realm.getDefaultInstance().isInTransaction)
    }

    @Test fun saveCommitsAndSendsTheEditableFields() {
        val backup = DataManager.getInstance().startOwnProfileEditing()
        own.firstName = "Jack"
        own.lastName = "Brown"
        // The service should store this birthday as 1990/05/20, with slashes and a two-digit month
        // and day.
        own.birthday = "1990-5-20"
        own.photos?.addAll(listOf(7, 8))
        own.profilePhoto = 8
        DataManager.getInstance().saveOwnProfile(own, backup)
        assertFalse(Realm.getDefaultInstance().isInTransaction)
        host.until { john.firstName == "Jack" }
        assertEquals(listOf("Brown", "1990/05/20", listOf(7, 8), 8), listOf(john.lastName, john.birthday, john.photos, john.profilePhoto))
    }

    @Test fun anEditTheServiceRefusesIsTakenBack() {
        val backup = DataManager.getInstance().startOwnProfileEditing()
        own.firstName = "Jack"
        // The service refuses an unparseable birthday, and the local profile returns to the
        // backup's first name and birthday.
        own.birthday = "the day I was born"
        DataManager.getInstance().saveOwnProfile(own, backup)
        host.until { own.firstName == "John" }
        assertEquals("1984-6-15", own.birthday)
    }

    @Test fun coinsASaveTheServiceFailsWroteAreTakenBack() {
        // editProfile now fails on the service, and the server balance of 40 differs from the
        // local 100.
        synchronized(host.server.state) { host.server.state.failing += "editProfile"; john.coins = 40 }
        val saves = host.calls("editProfile")
        DataManager.getInstance().updateBalance()
        // updateBalance makes a further editProfile call. When that fails, the local coins read
        // 100 again rather than 40.
        host.until { calls("editProfile") > saves && own.coins == 100 }
        // markUserHasNoCoins sets the local coins to 0 at once, and its failed save then brings
        // them back to 100.
        DataManager.getInstance().markUserHasNoCoins()
        assertEquals(0, own.coins)
        host.until { own.coins == 100 }
    }
}
