/*
 * Builds a single manufacturer/model label string from the platform's Build fields.
 */
package com.aldavio.lock.policy

import android.os.Build

/**
 * Etiqueta de fabricante/modelo.
 */
object OemQuirks {
    /**
     * The two values are joined with a slash, manufacturer first.
     */
    fun label(): String = "${Build.MANUFACTURER}/${Build.MODEL}"
}
