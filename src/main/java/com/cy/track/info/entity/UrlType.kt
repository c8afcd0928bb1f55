/*
 * Distinguishes page-name and view-name keys, whose values are page_url and view_url.
 */
package com.cy.track.info.entity

enum class UrlType(val desc: String, val value: String) {
    PAGE_URL("页面名称", "page_url"),
    VIEW_URL("view名称", "view_url")
}
