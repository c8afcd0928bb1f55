/*
 * Holds one link entry that Gson fills from JSON by the serialized names below: a plain URL plus
 * task, mini-program and app-download details. Every property is read-only and has a default. The
 * class overrides toString, equals and hashCode by hand, and each of the three covers the same 27
 * properties in declaration order. Because it implements Serializable, an instance can go through
 * Java object serialization.
 */
package com.cy.ads.basic.network.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every parameter has a default, so on the JVM Kotlin also generates a no-argument constructor. A
 * JSON key that is absent leaves its field at that default, which is 0 for type, an empty string
 * for the others, and an empty string rather than null for the five nullable fields.
 */
data class Link(
    @SerializedName("type")
    val type: Int = 0,
    @SerializedName("icon")
    val icon: String = "", // 链接图标
    @SerializedName("url")
    val url: String = "", // 链接地址

    @SerializedName("task_score") val taskScore: String = "", // 任务积分
    @SerializedName("task_score_type") val taskUnit: String = "", // 积分类型
    @SerializedName("task_title") val taskTitle: String = "", // 任务标题
    @SerializedName("task_desc") val taskDescription: String = "", // 任务描述
    @SerializedName("wx_gh_id") val wxProgramId: String = "", // 微信小程序 id
    @SerializedName("wx_app_id") val wxProgramAppId: String = "", // 小程序 appid
    @SerializedName("wx_page_path") val wxProgramPath: String = "", // 小程序页面 pagePath
    @SerializedName("wx_params") val wxProgramParams: String = "", // 小程序页面参数
    @SerializedName("app_name") val appName: String = "", // 应用名称
    @SerializedName("app_icon") val appIcon: String = "", // 应用图标
    @SerializedName("app_company") val appCompany: String = "", // 应用开发者公司
    @SerializedName("app_version") val appVersion: String = "", // 应用版本
    @SerializedName("app_privacy") val appPrivacy: String = "", // 应用隐私协议
    @SerializedName("app_deep_link") val appDeepLink: String = "", // 应用调唤能力
    @SerializedName("app_description") val appDescription: String = "", // 应用描述
    @SerializedName("app_permission") val appPermission: String = "", // 应用权限
    @SerializedName("app_function") val appFunction: String = "", // 应用功能
    @SerializedName("app_package_name") val appPackageName: String = "", // 应用包名
    @SerializedName("app_download_url") val appDownloadUrl: String = "", // 应用下载地址
    @SerializedName("task_tip") val trialPrompt: String? = "", // 任务温馨提示
    @SerializedName("store_link") val appStoreLink: String? = "", // 应用商店的外链
    @SerializedName("task_demand") val trialRequire: String? = "", // 试用要求
    @SerializedName("fallback_typ") val fallbackType: String? = "", // 回退类型
    @SerializedName("fallback_url") val fallbackUrl: String? = "", // 回退地址
) : Serializable {

    // Prints each property as name=value in declaration order. A nullable field that holds null
    // prints as the text null.
    override fun toString(): String {
        return "Link(type=$type, icon=$icon, url=$url, " +
            "taskScore=$taskScore, taskUnit=$taskUnit, taskTitle=$taskTitle, taskDescription=$taskDescription, " +
            "wxProgramId=$wxProgramId, wxProgramAppId=$wxProgramAppId, wxProgramPath=$wxProgramPath, wxProgramParams=$wxProgramParams, " +
            "appName=$appName, appIcon=$appIcon, appCompany=$appCompany, appVersion=$appVersion, appPrivacy=$appPrivacy, appDeepLink=$appDeepLink, appDescription=$appDescription, " +
            "appPermission=$appPermission, appFunction=$appFunction, appPackageName=$appPackageName, appDownloadUrl=$appDownloadUrl, " +
            "trialPrompt=$trialPrompt, appStoreLink=$appStoreLink, trialRequire=$trialRequire, fallbackType=$fallbackType, fallbackUrl=$fallbackUrl)"
    }

    // Stops and returns false at the first property that differs. Any property added to the
    // constructor has to be added here and in hashCode, or equal objects could end up with
    // different hashes.
    override fun equals(other: Any?): Boolean {
        // Comparing an object with itself returns true at once, without checking any fields.
        if (this === other) return true
        // A null argument fails this check, as does any type other than Link, so every later line
        // can read other's fields directly.
        if (other !is Link) return false

        // type is an Int, so this comparison is by value.
        if (type != other.type) return false
        if (icon != other.icon) return false
        if (url != other.url) return false
        if (taskScore != other.taskScore) return false
        if (taskUnit != other.taskUnit) return false
        if (taskTitle != other.taskTitle) return false
        if (taskDescription != other.taskDescription) return false
        if (wxProgramId != other.wxProgramId) return false
        if (wxProgramAppId != other.wxProgramAppId) return false
        if (wxProgramPath != other.wxProgramPath) return false
        if (wxProgramParams != other.wxProgramParams) return false
        if (appName != other.appName) return false
        if (appIcon != other.appIcon) return false
        if (appCompany != other.appCompany) return false
        if (appVersion != other.appVersion) return false
        if (appPrivacy != other.appPrivacy) return false
        if (appDeepLink != other.appDeepLink) return false
        if (appDescription != other.appDescription) return false
        if (appPermission != other.appPermission) return false
        if (appFunction != other.appFunction) return false
        if (appPackageName != other.appPackageName) return false
        if (appDownloadUrl != other.appDownloadUrl) return false
        // From here on the fields are nullable. Kotlin == handles null on either side, so two
        // nulls are equal, while null and an empty string are unequal.
        if (trialPrompt != other.trialPrompt) return false
        if (appStoreLink != other.appStoreLink) return false
        if (trialRequire != other.trialRequire) return false
        if (fallbackType != other.fallbackType) return false
        if (fallbackUrl != other.fallbackUrl) return false

        // Reached only when all 27 properties match.
        return true
    }

    // Folds the fields together in the same order that equals uses. For example, with type 2 the
    // result becomes 31 * 2 + icon.hashCode(), which is 62 plus the icon hash, and each later
    // field is added on in the same way.
    override fun hashCode(): Int {
        // The type value seeds the hash as it is, with no multiplier.
        var result = type
        result = 31 * result + icon.hashCode()
        result = 31 * result + url.hashCode()
        result = 31 * result + taskScore.hashCode()
        result = 31 * result + taskUnit.hashCode()
        result = 31 * result + taskTitle.hashCode()
        result = 31 * result + taskDescription.hashCode()
        result = 31 * result + wxProgramId.hashCode()
        result = 31 * result + wxProgramAppId.hashCode()
        result = 31 * result + wxProgramPath.hashCode()
        result = 31 * result + wxProgramParams.hashCode()
        result = 31 * result + appName.hashCode()
        result = 31 * result + appIcon.hashCode()
        result = 31 * result + appCompany.hashCode()
        result = 31 * result + appVersion.hashCode()
        result = 31 * result + appPrivacy.hashCode()
        result = 31 * result + appDeepLink.hashCode()
        result = 31 * result + appDescription.hashCode()
        result = 31 * result + appPermission.hashCode()
        result = 31 * result + appFunction.hashCode()
        result = 31 * result + appPackageName.hashCode()
        result = 31 * result + appDownloadUrl.hashCode()
        // A null field adds 0 at its step, and the accumulated result is still multiplied by 31
        // first.
        result = 31 * result + (trialPrompt?.hashCode() ?: 0)
        result = 31 * result + (appStoreLink?.hashCode() ?: 0)
        result = 31 * result + (trialRequire?.hashCode() ?: 0)
        result = 31 * result + (fallbackType?.hashCode() ?: 0)
        result = 31 * result + (fallbackUrl?.hashCode() ?: 0)
        // Int arithmetic wraps when it overflows, so the result can be negative. That is allowed
        // for a hash code.
        return result
    }
}
