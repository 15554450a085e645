/*
 * Implements RelojMonotono with platform clocks: time since boot including deep sleep, the global
 * boot counter and the wall clock.
 */
package com.aldavio.lock.offline

import android.content.ContentResolver
import android.content.Context
import android.os.SystemClock
import android.provider.Settings

/** Reloj real de producción: elapsedRealtime + boot_count + el reloj de pared. */
class RelojAndroid(context: Context) : RelojMonotono {
    private val resolver: ContentResolver = context.applicationContext.contentResolver
    override fun elapsedMs(): Long = SystemClock.elapsedRealtime()
    /**
     * A missing setting and a failed read both give -1, so callers get a sentinel instead of an
     * exception.
     */
    override fun arranque(): Int = runCatching {
        Settings.Global.getInt(resolver, "boot_count", -1)
    }.getOrDefault(-1)
    override fun ahoraMs(): Long = System.currentTimeMillis()
}
