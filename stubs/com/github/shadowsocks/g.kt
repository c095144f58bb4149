// Replacement for the network library's window-insets listener: pads a view above the system bars.
package com.github.shadowsocks

import android.view.View

object g {
    @JvmField
    val a = View.OnApplyWindowInsetsListener { view, insets ->
        view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, insets.systemWindowInsetBottom)
        insets
    }
}
