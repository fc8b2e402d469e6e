package com.garvoza.stubs

import android.app.Application
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.work.testing.WorkManagerTestInitHelper

/**
 * Host stand-in (not app code): the Application that Robolectric runs the app in. On a device
 * the merged manifest's startup provider starts WorkManager; Robolectric runs no library
 * providers, so this starts WorkManager's test instance (work-testing), whose driver tests use
 * to run the workers the app schedules. Robolectric makes a new Application for every test in one
 * process, while lifecycle keeps the first one in a static view-model factory: that is cleared
 * here, so each test's view model gets its own test's Application. FileProvider likewise keeps the
 * first test's cache folder in a static map; it is emptied so each test shares files from its own.
 */
class HostApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // Constrained, delayed or periodic work here waits for a test's driver to mark it met,
        // unlike on a device.
        WorkManagerTestInitHelper.initializeTestWorkManager(this)
    }
}
