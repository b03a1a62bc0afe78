/*
 * Shows a birthday field that can't be typed into and opens a DatePicker dialog when tapped. The
 * picked date reaches the field only when the hosting activity calls setDate.
 */
package net.taltetix.app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import net.taltetix.app.R
import net.taltetix.app.consts.Tags

class BirthdayFragment : Fragment() {

    private lateinit var birthdayET: EditText

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_birthday, container, false)

        birthdayET = view.findViewById(R.id.birthday_et)
        // A null key listener blocks typing, so the text can come only from setDate.
        birthdayET.keyListener = null
        birthdayET.requestFocus()
        birthdayET.setOnClickListener {
            val newFragment = DatePicker()
            newFragment.show(activity?.fragmentManager, Tags.DATE_PICKER)
        }
        return view
    }

    /**
     * birthdayET is lateinit, so calling this before onCreateView throws.
     */
    fun setDate(date: String) {
        birthdayET.setText(date)
    }
}
