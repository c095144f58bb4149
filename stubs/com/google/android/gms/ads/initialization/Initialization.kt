// Stand-in for the mobile ads SDK's initialization types.
package com.google.android.gms.ads.initialization

interface InitializationStatus

interface OnInitializationCompleteListener {
    fun onInitializationComplete(initializationStatus: InitializationStatus?)
}
