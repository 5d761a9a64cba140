/*
 * Holds a name paired with a count, compared and hashed by value.
 */
package com.evlalia.taqucompanion.data

data class CatCount(val name: String, val count: Int)
