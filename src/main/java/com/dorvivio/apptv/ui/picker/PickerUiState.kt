/*
 * Picker state: hide mode and adult unlock, both off by default.
 */
package com.dorvivio.apptv.ui.picker

data class PickerUiState(val hideMode: Boolean = false, val adultUnlocked: Boolean = false)
