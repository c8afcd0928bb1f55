/*
 * Lists operating-system kinds. Each value equals its constant's name, and desc labels it.
 */
package com.cy.track.info.entity

enum class OsType(val desc:String, val value:String) {

    ANDROID("ANDROID系统","ANDROID"),

    IOS("IOS系统","IOS"),

    HARMONY("HARMONY系统","HARMONY")
}
