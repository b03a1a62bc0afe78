/*
 * Collects an email, a password and a first name for registration. A tap on the register button
 * runs register, which checks the fields in a fixed order: all filled, then email, password and
 * name validity. The first failed check shows its toast and stops the rest. Only input that passes
 * every check goes to the listener, which onCreate takes from the host activity.
 */
package net.taltetix.app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import net.taltetix.app.R
import net.taltetix.app.core.NotificationsManager
import net.taltetix.app.utils.isEmailValid
import net.taltetix.app.utils.isNameValid
import net.taltetix.app.utils.isPasswordValid

class RegisterFragment : Fragment() {
    private var registerButton: Button? = null
    private var emailET: EditText? = null
    private var passwordET: EditText? = null
    private var firstNameET: EditText? = null

    var registerFragmentListener: RegisterFragmentListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses a plain as cast, so a host activity that does not implement
        // RegisterFragmentListener makes this throw ClassCastException.
        registerFragmentListener = activity as RegisterFragmentListener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_register, container, false)
        registerButton = v?.findViewById(R.id.register_button)
        emailET = v?.findViewById(R.id.email_et_reg)
        passwordET = v?.findViewById(R.id.password_et_reg)
        firstNameET = v?.findViewById(R.id.firstname_et_reg)
        // The click handler only runs register, and all validation happens there.
        registerButton?.setOnClickListener { register() }
        return v
    }

    private fun register() {
        val email = emailET?.text.toString()
        val password = passwordET?.text.toString()
        val firstName = firstNameET?.text.toString()
        // Emptiness is checked first, so a blank email shows "Enter data" rather than "Wrong
        // email".
        if (email.isEmpty() || password.isEmpty() || firstName.isEmpty()) {
            NotificationsManager.showToast("Enter data", activity, false)
        } else if (!isEmailValid(email))
            NotificationsManager.showToast("Wrong email", activity, false)
        else if (!isPasswordValid(password))
            // This toast is the only one in this fragment that passes true as the last argument to
            // showToast.
            NotificationsManager.showToast(
                "Password can't be empty or contains space and special characters and should be between 6 and 12 symbols",
                activity!!, true
            )
        else if (!isNameValid(firstName)) {
            NotificationsManager.showToast(
                "Wrong Name. It contains special characters or numbers",
                activity, false
            )
        } else {
            // Reached only when all four checks pass, and the texts are passed exactly as typed.
            registerFragmentListener?.onRegisterButtonClicked(email, password, firstName)
        }
    }

    /**
     * The host activity implements this to receive the checked email, password and first name.
     */
    interface RegisterFragmentListener {
        fun onRegisterButtonClicked(email: String, password: String, firstname: String)
    }
}
