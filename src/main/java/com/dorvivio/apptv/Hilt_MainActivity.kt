package com.dorvivio.apptv

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.WeakReference
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.InitializerViewModelFactory
import androidx.lifecycle.viewmodel.MutableCreationExtras
import com.android.billingclient.api.zzdt
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory
import dagger.hilt.android.internal.managers.ActivityComponentManager
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager
import dagger.hilt.internal.GeneratedComponentManager
import dagger.internal.LazyClassKeyMap
import java.util.Objects
import kotlin.UnsignedKt
import kotlin.jvm.internal.Reflection
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okio.`Path$$ExternalSyntheticBUOutline0`

abstract class Hilt_MainActivity : ComponentActivity(), GeneratedComponentManager<Any> {

    @Volatile
    var componentManager: ActivityComponentManager? = null
    val componentManagerLock: Any = Any()
    var injected = false

    init {
        // The cast ties this base to MainActivity; constructing any other subclass throws
        // ClassCastException.
        val listener = ContextAwareListener(this as MainActivity)
        val contextAwareHelper = this.contextAwareHelper
        // Notify right away if a context is already attached, then keep listening
        val context = contextAwareHelper.context
        if (context != null) {
            listener.onContextAvailable(context)
        }
        contextAwareHelper.listeners.add(listener)
    }

    fun componentManager(): ActivityComponentManager {
        // Double-checked locking. The field is volatile so other threads see a fully built
        // manager, and the second check inside the lock ensures only one ActivityComponentManager
        // is ever created.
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

    final override fun getDefaultViewModelProviderFactory(): ViewModelProvider.Factory {
        val defaultViewModelProviderFactory = super.getDefaultViewModelProviderFactory()
        val activityComponent =
            UnsignedKt.get(DefaultViewModelFactories.ActivityEntryPoint::class.java, this)
                as DaggerAppTvApplication_HiltComponents_SingletonC.ActivityCImpl
        val viewModelKeys: LazyClassKeyMap = activityComponent.getViewModelKeys()
        val viewModelComponentBuilder =
            ConnectionPool(
                activityComponent.singletonCImpl,
                activityComponent.activityRetainedCImpl,
                13.toByte(),
            )
        return HiltViewModelFactory(
            viewModelKeys,
            Objects.requireNonNull(defaultViewModelProviderFactory),
            viewModelComponentBuilder,
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val component = componentManager()

        val activityRetainedComponentManager: ActivityRetainedComponentManager =
            component.activityRetainedComponentManager
        val viewModelStoreOwner: ComponentActivity = activityRetainedComponentManager.viewModelStoreOwner
        val context: Hilt_MainActivity = activityRetainedComponentManager.context
        val factory = InitializerViewModelFactory(context, 2.toByte())
        val viewModelStore: WeakReference = viewModelStoreOwner.viewModelStore
        val viewModelCreationExtras: CreationExtras =
            Lifecycle.getViewModelCreationExtras(viewModelStoreOwner)
        val viewModelProvider = Dispatcher(viewModelStore, factory, viewModelCreationExtras)

        val viewModelClass =
            Reflection.getOrCreateKotlinClass(
                ActivityRetainedComponentManager.ActivityRetainedComponentViewModel::class.java
            )
        val qualifiedName = viewModelClass.qualifiedName
        // qualifiedName is null for local and anonymous classes, so those fall through to the
        // error below.
        if (qualifiedName != null) {
            // Same key the view model provider uses by default
            val activityRetainedComponentViewModel =
                viewModelProvider.`getViewModel$lifecycle_viewmodel`(
                    viewModelClass,
                    "androidx.lifecycle.ViewModelProvider.DefaultKey:" + qualifiedName,
                ) as ActivityRetainedComponentManager.ActivityRetainedComponentViewModel

            val savedStateHandleHolder: zzdt = activityRetainedComponentViewModel.savedStateHandleHolder
            // The holder is kept on the component so onDestroy can reach the same retained
            // instance.
            component.activitySavedStateHandleHolder = savedStateHandleHolder

            // The extras are only set when the retained holder has none. A holder that already
            // carries extras is left unchanged.
            if (savedStateHandleHolder.zzb == null) {
                val defaultViewModelCreationExtras = component.activity.defaultViewModelCreationExtras
                // Extras are assigned only when zza is set; otherwise the setExtras message is
                // reported instead.
                if (savedStateHandleHolder.zza) {
                    savedStateHandleHolder.zzb = defaultViewModelCreationExtras as MutableCreationExtras
                    return
                }
                `Path$$ExternalSyntheticBUOutline0`.`m$2`(
                    "setExtras should only be called for an Activity that extends ComponentActivity"
                )
            }
            return
        }
        `Path$$ExternalSyntheticBUOutline0`.`m$1`("Local and anonymous classes can not be ViewModels")
    }

    final override fun onDestroy() {
        super.onDestroy()
        val activitySavedStateHandleHolder = componentManager().activitySavedStateHandleHolder
        if (activitySavedStateHandleHolder != null) {
            // Clearing the extras means the null check in the next onCreate assigns fresh extras
            // instead of keeping this activity's.
            activitySavedStateHandleHolder.zzb = null
        }
    }
}
