package com.dorvivio.apptv.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** Shared widgets, callable from the compiled lambda bodies that are handed a composer. */
object WidgetsKt {
    /** Runs [block] with the composer that a compiled lambda body was handed. */
    @Suppress("UNCHECKED_CAST")
    fun <T> emit(composer: Composer, block: @Composable () -> T): T =
        (block as (Composer, Int) -> T).invoke(composer, 0)

    /** An icon button that shows when it has focus, so a TV remote user sees where they are. */
    @Composable
    fun FocusIconButton(
        icon: ImageVector,
        contentDescription: String?,
        onClick: () -> Unit,
        modifier: Modifier = Modifier,
        tint: Color? = null,
    ) {
        var focused by remember { mutableStateOf(false) }
        val colors = MaterialTheme.colorScheme
        IconButton(
            onClick,
            modifier
                .onFocusChanged { focused = it.isFocused }
                .background(if (focused) colors.primary else Color.Transparent, CircleShape),
        ) {
            Icon(icon, contentDescription, tint = if (focused) colors.onPrimary else tint ?: LocalContentColor.current)
        }
    }
}

/** The argument order of the compiled bodies: the changed flags first, then whether parameters changed. */
@OptIn(InternalComposeApi::class)
fun Composer.shouldExecute(flags: Int, parametersChanged: Boolean): Boolean = shouldExecute(parametersChanged, flags)
