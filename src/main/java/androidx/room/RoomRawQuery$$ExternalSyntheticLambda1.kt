package androidx.room

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.dialog

/* The app's semantics blocks; classId picks which one runs. */
@Suppress("ClassName")
class `RoomRawQuery$$ExternalSyntheticLambda1`(@JvmField val classId: Byte) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        when (classId.toInt()) {
            // Marks a dialog's content as a dialog.
            3 -> receiver.dialog()
        }
    }
}
