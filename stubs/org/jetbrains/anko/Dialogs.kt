// Stand-in for Anko's dialog helpers, which no registry here serves: an alert whose buttons run
// the given blocks, and an indeterminate progress dialog.
package org.jetbrains.anko

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface

class AlertBuilder internal constructor(private val builder: AlertDialog.Builder) {

    fun positiveButton(textResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(textResource) { dialog, _ -> onClicked(dialog) }
    }

    fun negativeButton(textResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(textResource) { dialog, _ -> onClicked(dialog) }
    }

    fun show(): AlertDialog = builder.show()
}

fun Context.alert(messageResource: Int, init: AlertBuilder.() -> Unit) =
        AlertBuilder(AlertDialog.Builder(this).setMessage(messageResource)).apply(init)

/** Shows the dialog at once and returns it. */
@Suppress("DEPRECATION")
fun Context.indeterminateProgressDialog(messageResource: Int): ProgressDialog =
        ProgressDialog(this).apply {
            isIndeterminate = true
            setMessage(getString(messageResource))
            show()
        }
