package com.dorvivio.apptv

/** Dispatcher for the application's background startup jobs. */
internal object RunnableScope { val IO = kotlinx.coroutines.Dispatchers.IO }
