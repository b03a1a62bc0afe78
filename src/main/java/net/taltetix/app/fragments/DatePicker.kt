/*
 * Date dialog opening at year 1980, month index 0, day 1. It reports the picked date to its
 * activity, which must implement OnDateSetListener or the cast fails.
 */
package net.taltetix.app.fragments

import android.app.DatePickerDialog
import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle

class DatePicker : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return DatePickerDialog(
                activity, activity as DatePickerDialog.OnDateSetListener,
                1980, 0, 1
        )
    }
}
