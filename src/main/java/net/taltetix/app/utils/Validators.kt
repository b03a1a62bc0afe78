package net.taltetix.app.utils

import android.util.Patterns

fun isEmailValid(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email).matches()

/**
 * 6 to 12 letters or digits: no spaces or special characters.
 */
fun isPasswordValid(password: String): Boolean = password.matches(Regex("[A-Za-z0-9]{6,12}"))

/**
 * Letters, with single spaces, hyphens or apostrophes between them: no digits or other characters.
 */
@JvmName("isNameValidExtension")
fun String.isNameValid(): Boolean = matches(Regex("\\p{L}+([ '-]\\p{L}+)*"))

fun isNameValid(name: String): Boolean = name.isNameValid()
