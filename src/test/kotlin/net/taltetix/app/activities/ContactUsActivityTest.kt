/*
 * Sends a message to the administration through ContactUsActivity, opened with LetterScreens from
 * the drawer or from Settings, and checks the server's stored admin messages. Image picks go
 * outside the app. Host's outside records the intent the app started, and answer delivers the
 * picker's result to it. Each test uses a fresh Host started and shut down around it.
 */
package net.taltetix.app.activities

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import net.taltetix.app.Host
import net.taltetix.app.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** A message to the administration, from the drawer or from Settings. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the picked images are decoded for the strip
class ContactUsActivityTest {
    private lateinit var host: Host

    @Before fun start() { host = Host() }
    @After fun stop() = host.shutdown()

    private fun type(contact: ContactUsActivity, subject: String, message: String) {
        contact.findViewById<EditText>(R.id.subject_et).setText(subject)
        contact.findViewById<EditText>(R.id.message_et).setText(message)
    }

    @Test fun aMessageWithAnImageLeftOfTwoGoesToTheAdministrationAndTheScreenCloses() {
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val contact = LetterScreens.drawer(host, host.main(), R.id.drawer_contact) as ContactUsActivity
        type(contact, "Payment", "My coins did not arrive.")
        val add = contact.findViewById<View>(R.id.addAttachmentButton)
        // Each round attaches one picture and taps send while the upload is still held. The wait
        // below shows the attachment arriving, first 1 and then 2.
        for (count in 1..2) {
            add.performClick()
            assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, host.pump().outside.single().second.data)
            // The service holds the upload while send is tapped: nothing goes without the image.
            synchronized(host.server.state) {
                host.answer(Activity.RESULT_OK, Intent().setData(Uri.fromFile(LetterScreens.picture(host, "$count.png"))))
                shadowOf(contact).clickMenuItem(R.id.action_send)
            }
            host.until { contact.attachmentList.size == count }
        }
        // After the second image the add button is hidden; removing one image shows it again.
        assertFalse(add.isShown)
        // The first image is removed again.
        contact.findViewById<RecyclerView>(R.id.contactUsAttachmentList).getChildAt(0)
            .findViewById<View>(R.id.iv_action_button_attachment).performClick()
        assertTrue(add.isShown)
        shadowOf(contact).clickMenuItem(R.id.action_send)
        host.until { contact.isFinishing }
        // The single stored message carries the subject, the text and one attachment id, from the
        // image left after the removal.
        val sent = host.server.state.adminMessages.single()
        assertEquals(listOf("Payment", "My coins did not arrive.", listOf(10001)), listOf(sent.subject, sent.text, sent.attachments))
        host.pump().top(MainActivity::class.java)
    }

    @Test fun anEmptySubjectOrMessageIsRefused() {
        val settings = LetterScreens.drawer(host, host.main(), R.id.drawer_settings)
        settings.findViewById<View>(R.id.contactTextView).performClick()
        val contact = host.pump().top(ContactUsActivity::class.java)
        for ((subject, message) in listOf("" to "Hello", "Hello" to "")) {
            type(contact, subject, message)
            shadowOf(contact).clickMenuItem(R.id.action_send)
            // Each empty field is refused with the same toast. ShadowToast.reset clears it so the
            // next round checks a new toast.
            assertEquals("2004\nFill in all fields", ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.text).text)
            ShadowToast.reset()
        }
        // A short sleep gives any late finish or send time to happen before the checks below.
        Thread.sleep(200)
        assertFalse(host.pump().top(ContactUsActivity::class.java).isFinishing)
        assertEquals(0, host.server.state.adminMessages.size)
    }
}
