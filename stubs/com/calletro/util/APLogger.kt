// Stand-in for the host platform's logger (com.calletro.util.APLogger), which no registry serves: writes to android.util.Log.
package com.calletro.util

import android.util.Log

object APLogger {
    fun getLogger(): APLogger = this

    fun debug(tag: String, message: String, data: Any? = null) {
        Log.d(tag, if (data == null) message else "$message $data")
    }

    fun error(tag: String, message: String, throwable: Throwable? = null, data: Any? = null) {
        Log.e(tag, if (data == null) message else "$message $data", throwable)
    }
}
