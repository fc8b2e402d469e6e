package com.garvoza.stubs

import android.app.Application
import androidx.work.testing.WorkManagerTestInitHelper

/**
 * Host stand-in (not app code): the Application that Robolectric runs the app in. On a device
 * the merged manifest's startup provider starts WorkManager; Robolectric runs no library
 * providers, so this starts WorkManager's test instance (work-testing), whose driver tests use
 * to run the workers the app schedules.
 */
class HostApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        WorkManagerTestInitHelper.initializeTestWorkManager(this)
    }
}
