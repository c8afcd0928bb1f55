/*
 * Enumerates the keys of static global properties attached to events, covering app, device, user,
 * OS, network, location, screen and browser fields. Each entry's value is the lowercase snake_case
 * key string, and desc holds a Chinese label.
 */
package com.cy.track.info.entity

enum class PubProp(val desc:String, val value:String) {

    APP_NAME("app名称","app_name"),
    APP_PKG("app包名","app_pkg"),
    APP_VER("app版本","app_ver"),
    DEVICE_ID("设备ID","device_id"),
    DEVICE_BRAND("设备品牌","device_brand"),
    DEVICE_MODEL("设备型号","device_model"),
    DEVICE_MANUFACTURER("设备制造商","device_manufacturer"),
    DEVICE_OAID("OAID","device_oaid"),
    DEVICE_IMEI("IMEI","device_imei"),

    /**
     * The key is device_idfv, without the ios prefix that the constant name carries.
     */
    IOS_DEVICE_IDFV("IDFV","device_idfv"),
    USER_ID("用户ID","user_id"),
    OS_TYPE("系统类型","os_type"),
    OS_VER("系统版本","os_ver"),
    IPV4("ipv4","ipv4"),
    IPV6("ipv6","ipv6"),
    COUNTRY("国家","country"),
    PROVINCE("自定义渠道ID","province"),
    CITY("城市","city"),
    NET_TYPE("网络类型","net_type"),
    NET_CARRIER("网络运营商","net_carrier"),
    LOC_LAT("经度","loc_lat"),
    LOC_LNG("纬度","loc_lng"),
    SCREEN_WIDTH("屏幕宽","screen_width"),
    SCREEN_HEIGHT("屏幕高","screen_height"),
    SCREEN_ORIENTATION("屏幕方向","screen_orientation"),
    BROWSER_UA("浏览器UA","browser_ua")

}
