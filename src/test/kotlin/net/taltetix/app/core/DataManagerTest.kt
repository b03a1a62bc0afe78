/*
 * Checks that refreshing the online list through DataManager updates, in place, the list returned
 * earlier, without touching the conversations. setUp signs in and starts ServerAPI with the stored
 * token and expiry, so DataManager talks to the service without any screen being launched.
 */
package net.taltetix.app.core

import net.taltetix.app.Host
import net.taltetix.app.core.network.ServerAPI
import net.taltetix.app.models.Token
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataManagerTest {
    private lateinit var host: Host

    @Before fun start() {
        host = Host().signedIn()
        // ServerAPI is given the stored token and its expiry, since no screen is launched to set
        // up the session.
        ServerAPI.shared.initialize(Token(DataStorage.token!!, DataStorage.getTokenExpires()))
    }
    @After fun stop() = host.shutdown()

    @Test fun onlineRefreshKeepsLocalContactsAndDropsWhoWentOffline() {
        val data = DataManager.getInstance()
        val chats = data.getConversationsInfo()
        // The returned lists fill as replies arrive, so the test waits on their sizes.
        host.until { chats.size == 2 }
        val online = data.getOnlineProfiles()
        host.until { online.size == 4 }
        // The service now sends Anna without her contact flag, and Elena has gone offline.
        host.server.state.accounts[0].contacts.clear()
        host.server.state.lady(104)!!.isOnline = false
        data.getOnlineProfiles()
        host.until { online.none { it.id == 104 } }
        // The order 106, 102, 101 comes from the service's reply. The last entry, 101, keeps its
        // contact flag from local data.
        assertEquals(listOf(106, 102, 101), online.map { it.id })
        assertTrue(online.last().isContact)
        // The online refresh leaves the conversations list at two.
        assertEquals(2, chats.size)
    }
}
