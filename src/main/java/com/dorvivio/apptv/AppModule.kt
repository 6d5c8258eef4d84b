/*
 * Gives Hilt's singleton component one SettingsStore and one AppDatabase, both built from the
 * application context.
 */
package com.dorvivio.apptv

import android.content.Context
import com.dorvivio.apptv.data.local.AppDatabase
import com.dorvivio.apptv.data.repository.SettingsStore
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object AppModule {
    @Provides
    @Singleton
    fun settingsStore(@ApplicationContext context: Context): SettingsStore = SettingsStore(context)

    @Provides
    @Singleton
    fun database(@ApplicationContext context: Context): AppDatabase = AppDatabase.get(context)
}
