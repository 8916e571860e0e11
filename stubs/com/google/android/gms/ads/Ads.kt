// Stand-in for the AdMob SDK (com.google.android.gms:play-services-ads), an ad service that the
// registry does not serve. No ads are fetched: a loaded banner is a plain placeholder.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete()
}

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) = listener.onInitializationComplete()
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

/** Shows nothing until an ad is loaded, then a solid banner with the word "Ad". */
class AdView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    fun loadAd(request: AdRequest) {
        text = "Ad"
        gravity = Gravity.CENTER
        minHeight = (50 * resources.displayMetrics.density).toInt()
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.rgb(0, 120, 60))
    }
}
