package com.garvoza.app.util

import android.os.Build
import android.util.Log
import com.garvoza.app.BuildConfig
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** In-memory log of the last lines; text() is what a problem report sends along. */
object AppLog {
    private const val MAX_LINES = 500
    private val lines = ArrayDeque<String>()
    private val time = SimpleDateFormat("dd-MM HH:mm:ss", Locale.US)

    val version: String = "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"

    fun device(): String =
        "${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})"

    fun info(message: String) {
        Log.i("GarvoZa", message)
        add("I", message)
    }

    fun error(message: String, t: Throwable? = null) {
        Log.e("GarvoZa", message, t)
        add("E", if (t == null) message else "$message: $t")
    }

    fun text(): String = synchronized(lines) { lines.joinToString("\n") }

    private fun add(level: String, message: String) = synchronized(lines) {
        lines.addLast("${time.format(Date())} $level $message")
        while (lines.size > MAX_LINES) lines.removeFirst()
    }
}
