/*
 * Stand-in for the maker's reactive extension library, which no registry serves: runs blocks on
 * the main looper.
 */
package com.brirenor.extend.reactive

import android.os.Handler
import android.os.Looper

object RxUtils {

    fun runOnMainThread(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    fun runDelayed(delayMillis: Long, block: () -> Unit) {
        Handler(Looper.getMainLooper()).postDelayed(block, delayMillis)
    }
}
