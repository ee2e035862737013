/*
 * Sets up the network client first at startup, then installs the real-name guard and the
 * customer-service request manager.
 */
package com.valtanex.app

import android.app.Application

import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.utils.RealNameGuard

class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        RetrofitManager.init(this)
        RealNameGuard.install(this)
        CustomerServiceRequestManager.install(this)
    }
}
