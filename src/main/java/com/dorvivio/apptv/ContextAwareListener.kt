/*
 * Injects MainActivity's fields through a Hilt entry point once the activity's context becomes
 * available. The activity's injected flag makes any later context callback return without
 * injecting again.
 */
package com.dorvivio.apptv

import android.content.Context
import androidx.activity.contextaware.OnContextAvailableListener
import dagger.hilt.EntryPoint
import dagger.hilt.EntryPoints
import dagger.hilt.InstallIn
import dagger.hilt.android.components.ActivityComponent

/** Injects MainActivity once, as soon as its context is available. */
class ContextAwareListener(private val activity: MainActivity) : OnContextAvailableListener {
    override fun onContextAvailable(context: Context) {
        if (activity.injected) return
        // The flag is set before injecting, so a callback that arrives during injection returns
        // early.
        activity.injected = true
        EntryPoints.get(activity, MainActivityInjector::class.java).injectMainActivity(activity)
    }
}

@EntryPoint
@InstallIn(ActivityComponent::class)
interface MainActivityInjector {
    fun injectMainActivity(activity: MainActivity)
}
