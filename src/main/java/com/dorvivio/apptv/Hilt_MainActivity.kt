/*
 * Connects this activity to Hilt injection. A lazily built ActivityComponentManager supplies the
 * component, Hilt's activity factory wraps the default ViewModel factory, and a
 * SavedStateHandleHolder is taken in onCreate and cleared in onDestroy.
 */
package com.dorvivio.apptv

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories
import dagger.hilt.android.internal.managers.ActivityComponentManager
import dagger.hilt.android.internal.managers.SavedStateHandleHolder
import dagger.hilt.internal.GeneratedComponentManager

abstract class Hilt_MainActivity : ComponentActivity(), GeneratedComponentManager<Any> {

    /**
     * Volatile, so the unlocked null check in componentManager() sees an instance that was written
     * under the lock.
     */
    @Volatile
    var componentManager: ActivityComponentManager? = null
    val componentManagerLock: Any = Any()
    var injected = false
    var savedStateHandleHolder: SavedStateHandleHolder? = null

    init {
        // This cast requires the concrete subclass to be MainActivity; any other subclass throws
        // ClassCastException during construction.
        val listener = ContextAwareListener(this as MainActivity)
        // Notify right away if a context is already attached, then keep listening
        addOnContextAvailableListener(listener)
    }

    /**
     * Double-checked locking: at most one manager is created, and calls after that skip the lock.
     */
    fun componentManager(): ActivityComponentManager {
        if (componentManager == null) {
            synchronized(componentManagerLock) {
                if (componentManager == null) {
                    componentManager = ActivityComponentManager(this)
                }
            }
        }
        return componentManager!!
    }

    final override fun generatedComponent(): Any {
        return componentManager().generatedComponent()
    }

    final override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() {
            // Super is read on each access, so the wrapper always wraps the activity's current
            // default factory.
            val defaultViewModelProviderFactory = super.defaultViewModelProviderFactory
            return DefaultViewModelFactories.getActivityFactory(this, defaultViewModelProviderFactory)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val component = componentManager()
        val savedStateHandleHolder: SavedStateHandleHolder = component.savedStateHandleHolder
        // The holder is kept on the activity so onDestroy can reach the same retained instance.
        this.savedStateHandleHolder = savedStateHandleHolder

        // Extras are set only when the holder reports itself invalid.
        if (savedStateHandleHolder.isInvalid) {
            savedStateHandleHolder.setExtras(defaultViewModelCreationExtras)
        }
    }

    final override fun onDestroy() {
        super.onDestroy()
        // This stays null if onCreate never ran, and then nothing is cleared.
        val activitySavedStateHandleHolder = savedStateHandleHolder
        if (activitySavedStateHandleHolder != null) {
            activitySavedStateHandleHolder.clear()
        }
    }
}
