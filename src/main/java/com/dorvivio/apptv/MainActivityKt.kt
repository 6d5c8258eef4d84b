/*
 * Holds three shared composable lambdas and turns an AppSection into a route, then navigates so
 * that each section sits directly above home on the back stack.
 */
@file:JvmName("MainActivityKt")

package com.dorvivio.apptv

import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.navigation.NavHostController
import com.dorvivio.apptv.ui.common.AppSection

@JvmField
val lambda1: ComposableLambda = composableLambdaInstance(-1574126525, false, TitleLambda(27.toByte()))

@JvmField
val lambda2: ComposableLambda = composableLambdaInstance(-443883160, false, TitleLambda(28.toByte()))

@JvmField
val lambda3: ComposableLambda = composableLambdaInstance(-1662505131, false, TitleLambda(29.toByte()))

/** Opens the screen of the given section; Home is reached by popping back to it. */
fun goToSection(controller: NavHostController, section: AppSection) {
    // The ordinal picks the route; for example, ordinal 2 gives "movies". Any ordinal past 5 throws
    // without navigating.
    val route = when (section.ordinal) {
        0 -> "home"; 1 -> "livebrowser"; 2 -> "movies"
        3 -> "series"; 4 -> "sports"; 5 -> "dvr"
        else -> {
            throw NoWhenBranchMatchedException()
        }
    }
    if (route == "home") {
        // Pops back to an existing home entry. If no home entry is on the stack, popBackStack
        // returns false and home is pushed instead.
        if (!controller.popBackStack("home", inclusive = false)) {
            controller.navigate("home")
        }
        return
    }
    // Clearing up to home, without keeping saved state, leaves the stack as home plus one section.
    controller.navigate(route) {
        popUpTo("home") {
            inclusive = false
            saveState = false
        }
        launchSingleTop = true
    }
}
