/*
 * Passed to MobileAds.initialize in MainActivity; it ignores the reported status, so nothing waits
 * for initialization.
 */
package com.valmeto.newapp

import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

object AdInitListener : OnInitializationCompleteListener {
    override fun onInitializationComplete(initializationStatus: InitializationStatus?) {
    }
}
