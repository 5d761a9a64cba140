/*
 * Holds the two string values used for Moment.kind.
 */
package com.evlalia.taqucompanion.data

object MomentKind { const val DH = "dh"; const val LIFE = "life" }
