package com.dorvivio.apptv.ui.common

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.dialog

/* The app's semantics blocks; classId picks which one runs. */
class SemanticsLambda(@JvmField val classId: Byte) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        when (classId.toInt()) {
            // Marks a dialog's content as a dialog.
            3 -> receiver.dialog()
        }
    }
}
