package com.dorvivio.apptv.ui.setup

import androidx.compose.runtime.MutableState

/* Click actions of the setup screen; classId picks which one runs. */
@Suppress("UNCHECKED_CAST")
class SetupScreenClick(
    @JvmField val state: MutableState<*>,
    @JvmField val classId: Byte,
) : () -> Unit {
    override fun invoke() {
        when (classId.toInt()) {
            // Shows or hides the password.
            6 -> (state as MutableState<Boolean>).value = !(state.value as Boolean)
        }
    }
}
