package com.galrilor.app

import android.app.Application
import com.galrilor.app.billing.PlayBilling
import com.galrilor.app.signal.WakeService
import com.galrilor.app.usage.Usage

/**
 * App-wide one-time setup: the health trace, the wake-signal service (Firebase), usage metering and billing.
 */
class TongsApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // This runs once per process, before any activity, service or receiver is created.
        HealthLog.init(this)
        WakeService.initFirebase(this)
        Usage.init(this)
        PlayBilling.start(this)
    }
}
