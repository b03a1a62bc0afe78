/*
 * Builds and shows a bottom-sheet menu. A layout is inflated, one button per action of a
 * BottomSheetSpec is inserted above the layout's own children, and every button, the cancel button
 * included, shares one click listener. That listener closes the sheet, then passes the tapped
 * button's String tag to the spec's delegate. The class keeps no fields, so one shared instance
 * serves every caller.
 */
package net.taltetix.app.core

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout

import com.google.android.material.bottomsheet.BottomSheetDialog

import net.taltetix.app.R

class DialogManager {

    companion object {
        val shared = DialogManager()
    }

    // Bottom menu dialogs

    fun showModalBottomSheet(context: Context, spec: BottomSheetSpec) {
        val dialog = BottomSheetDialog(context)

        val listener = createClickListener(dialog, spec.delegate)

        val view = this.createView(context, spec, listener)

        dialog.setContentView(view)
        dialog.setCanceledOnTouchOutside(true)
        dialog.setCancelable(true)
        dialog.show()

        // The cancel button is wired after inflation; if it has no String tag, a tap only
        // dismisses the sheet.
        view.findViewById<Button>(R.id.cancelButton).setOnClickListener(listener)
    }

    private fun createView(context: Context, specs: BottomSheetSpec, listener: View.OnClickListener): View {

        val inflater = LayoutInflater.from(context)

        val layout = inflater.inflate(R.layout.modal_bottom_sheet, null) as LinearLayout

        val actions = specs.actions

        this.addActionButtons(actions, listener, inflater, layout)

        return layout
    }

    private fun addActionButtons(actions: Array<out BottomSheetAction>, listener: View.OnClickListener,
                                 inflater: LayoutInflater, root: ViewGroup) {

        actions.forEachIndexed { index, action ->

            val button = inflater.inflate(R.layout.btn_bottom_sheet, root, false) as Button

            button.text = action.title
            button.tag = action.tag

            button.setOnClickListener(listener)

            // Inserting by index puts the actions, in array order, ahead of the children the
            // layout already holds.
            root.addView(button, index)
        }
    }

    private fun createClickListener(dialog: BottomSheetDialog, delegate: BottomSheetDelegate): View.OnClickListener {
        return object : View.OnClickListener {
            override fun onClick(view: View) {

                val action = view.tag as? String

                // The sheet is dismissed before the delegate runs, so the action starts with the
                // sheet already gone.
                dialog.dismiss()

                action?.let {
                    delegate.performAction(it)
                }
            }
        }
    }
}
