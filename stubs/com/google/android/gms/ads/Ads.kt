// Stand-in for the mobile ads SDK (an ad network, not served here): no network and no key; the banner is a
// plain placeholder.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

object MobileAds {
    /**
     * Calls the listener at once, on the caller's thread. The SDK calls it later, once its
     * initialization completes.
     */
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) =
            listener.onInitializationComplete(object : InitializationStatus {})
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    fun loadAd(request: AdRequest) {
        text = "Ad"
        gravity = Gravity.CENTER
        setTextColor(Color.BLACK)
        setBackgroundColor(Color.LTGRAY)
    }
}
