/*
 * Loading dialog that the user cannot dismiss and that has a transparent window background.
 * newInstance stores the indeterminate flag in the arguments, and onCreate reads it back.
 * onCreateView then picks one of two layouts by that flag. setProgress moves the bar and works
 * only after onCreateView has run.
 */
package net.taltetix.app.fragments

import android.app.Dialog
import android.app.DialogFragment
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import net.taltetix.app.R

class LoadingDialog : DialogFragment() {

    companion object {
        private const val ENDLESS_KEY = "ENDLESS_KEY"

        fun newInstance(indeterminate: Boolean): LoadingDialog {
            val dialog = LoadingDialog()
            val args = Bundle()
            args.putBoolean(ENDLESS_KEY, indeterminate)
            dialog.arguments = args
            return dialog
        }
    }

    private lateinit var progressBar: ProgressBar

    private var indeterminate = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments bundle the default of true stays.
        indeterminate = arguments?.getBoolean(ENDLESS_KEY) ?: indeterminate
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Both layouts must contain a view with id progressBar for the lookup below.
        val layout = if (indeterminate) R.layout.fragment_loading_progress else R.layout.fragment_loading
        val view = inflater.inflate(layout, container)
        progressBar = view.findViewById(R.id.progressBar)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Back presses and outside taps do not close the dialog, so the caller must dismiss it.
        isCancelable = false
        return view
    }

    fun setProgress(progress: Int) {
        progressBar.progress = progress
    }
}
