package com.cy.ads.basic.events

/**
 * Starts the builders the SDK's log texts are chained on.
 */
object StringBuilders {
    fun create(s: String): StringBuilder = StringBuilder(s)
}
