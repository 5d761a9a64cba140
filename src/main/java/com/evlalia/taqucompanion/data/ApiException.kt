/*
 * An exception carrying a status code, where status 0 means offline.
 */
package com.evlalia.taqucompanion.data

class ApiException(val status: Int, override val message: String) : Exception(message) {
    val offline: Boolean get() = status == 0
}
