/*
 * SDK platform kinds, Android or Golang. Each value equals its constant's name.
 */
package com.cy.track.info.entity

enum class SdkType(val desc:String,val value:String) {

    ANDROID("Android端","ANDROID"),

    GOLANG("GOLANG端","GOLANG")

}
