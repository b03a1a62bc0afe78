/*
 * Login form that checks its fields locally and passes valid input to the hosting activity through
 * LoginFragmentListener. onCreate casts the activity to that listener, so a host that does not
 * implement it fails there. Both the login button and the password field's editor action lead to
 * login(). login() shows a toast for an empty field or a password that isPasswordValid rejects,
 * and otherwise calls onLoginButtonClick.
 */
package net.taltetix.app.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import net.taltetix.app.R
import net.taltetix.app.core.NotificationsManager
import net.taltetix.app.utils.isPasswordValid

class LoginFragment : Fragment() {

    interface LoginFragmentListener {
        fun onLoginButtonClick(email: String, password: String)
        fun onForgotPasswordClick()
    }

    var loginFragmentListener: LoginFragmentListener? = null
    private var emailET: EditText? = null
    private var passwordET: EditText? = null
    private var loginButton: Button? = null
    private var forgotPassTV: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loginFragmentListener = activity as LoginFragmentListener
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_login, container, false)
        forgotPassTV = view?.findViewById(R.id.tv_forgot)
        loginButton = view?.findViewById(R.id.login_button)
        emailET = view?.findViewById(R.id.login_email_et)
        passwordET = view?.findViewById(R.id.login_password_et)

        loginButton?.setOnClickListener {
            login()
        }
        forgotPassTV?.setOnClickListener {
            loginFragmentListener?.onForgotPasswordClick()
        }

        // A null event comes from an IME action rather than a key press, so the keyboard is hidden
        // before logging in. A key event with Shift held logs in and leaves the keyboard up. Any
        // other event returns false, so the default handling still runs.
        passwordET?.setOnEditorActionListener { _, _, event ->
            if (event == null) {
                // hide keyboard
                val imm: InputMethodManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(this@LoginFragment.view?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                login()
                return@setOnEditorActionListener true
            } else if (event.isShiftPressed) {
                login()
                return@setOnEditorActionListener true
            }
            false
        }
        return view
    }

    private fun login() {
        with(emailET?.text.toString()) {
            // An empty email or an empty password gives "Enter data" before any validation.
            if (isEmpty() || passwordET?.text?.isEmpty() == true) NotificationsManager.showToast("Enter data", activity)
            else {
                // Only the password goes through isPasswordValid; the email string is passed on
                // unchecked.
                if (isPasswordValid(passwordET?.text.toString())) {
                    loginFragmentListener?.onLoginButtonClick(this, passwordET?.text.toString())
                } else NotificationsManager.showToast("Wrong password", activity)
            }
        }
    }
}
