/*
 * Holds one app record: app package, quick-app package, tid and a mutable type defaulting to an
 * empty string. packageNameValue turns a null pkgName into an empty string.
 */
package com.cy.ads.basic.message

data class AppInfo(
    val pkgName: String?,
    val quickPkgName: String?,
    val tid: String?,
    var type: String? = "",
) {
    val packageNameValue: String get() = pkgName ?: ""
    val quickPackageNameValue: String? get() = quickPkgName
    val typeValue: String? get() = type

    override fun toString(): String {
        return StringBuilder("AppInfo(")
            .append("pkgName=").append(pkgName)
            .append(", quickPkgName=").append(quickPkgName)
            .append(", tid=").append(tid)
            .append(", type=").append(type)
            .append(')')
            .toString()
    }
}
