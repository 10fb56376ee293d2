/*
 * Stand-in for the maker's log library, which no registry serves: ILog writes to android.util.Log.
 */
package com.brirenor.log

import android.util.Log

object LogManager {

    object ILog {
        fun logd(tag: String, text: String) {
            Log.d(tag, text)
        }

        fun loge(tag: String, text: String) {
            Log.e(tag, text)
        }

        fun logi(tag: String, text: String) {
            Log.i(tag, text)
        }
    }
}
