/*
 * Stores and reads key-value settings in Android SharedPreferences files through one shared
 * object. Every accessor resolves its file via getCachedPreferences, which keeps the default
 * "track_config" instance in the preferences field after first use and opens any other name fresh
 * on each call. The overloads without spName forward to the spName versions with DEFAULT_SP_NAME
 * and a fixed fallback value. Writes go through edit() followed by apply(), so memory updates at
 * once and the file is written in the background.
 */
package com.cy.track.info.diagnostics

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

@SuppressLint("StaticFieldLeak")
object TrackConfigPrefs {
    const val DEFAULT_SP_NAME = "track_config"

    /**
     * Filled by the first default-name lookup and returned for every later one; because it is
     * public and mutable, assigning it elsewhere changes what all default-name reads and writes
     * use, and setting it to null makes the next lookup reopen the file.
     */
    @JvmField
    var preferences: SharedPreferences? = null

    /**
     * Example: two calls with "track_config" open the file once and return the same stored object,
     * while a call with "other" skips the field entirely. For the default name, only the Context
     * of the first call is used to open the file; later contexts are ignored.
     */
    fun getCachedPreferences(context: Context, spName: String): SharedPreferences {
        // Only the default file is cached; other names are opened directly
        if (spName != DEFAULT_SP_NAME) {
            return context.getSharedPreferences(spName, Context.MODE_PRIVATE)
        }
        if (preferences == null) {
            preferences = context.getSharedPreferences(spName, Context.MODE_PRIVATE)
        }
        return preferences!!
    }

    /**
     * Empties every key in the named file. Like the other spName overloads, it force-unwraps
     * context and spName, so a null for either throws NullPointerException before any file is
     * touched.
     */
    fun clear(context: Context?, spName: String?) {
        getCachedPreferences(context!!, spName!!).edit().clear().apply()
    }

    fun clear(context: Context?) {
        clear(context, DEFAULT_SP_NAME)
    }

    fun contains(context: Context?, spName: String?, key: String?): Boolean {
        return getCachedPreferences(context!!, spName!!).contains(key)
    }

    fun contains(context: Context?, key: String?): Boolean {
        return contains(context, DEFAULT_SP_NAME, key)
    }

    /**
     * Reading a key that was stored under a different type throws ClassCastException from
     * SharedPreferences rather than returning defaultValue; the same holds for the other typed
     * getters.
     */
    fun getBoolean(context: Context?, spName: String?, key: String?, defaultValue: Boolean): Boolean {
        return getCachedPreferences(context!!, spName!!).getBoolean(key, defaultValue)
    }

    fun getBoolean(context: Context?, key: String?): Boolean {
        return getBoolean(context, DEFAULT_SP_NAME, key, false)
    }

    fun getBoolean(context: Context?, key: String?, defaultValue: Boolean): Boolean {
        return getBoolean(context, DEFAULT_SP_NAME, key, defaultValue)
    }

    fun getFloat(context: Context?, spName: String?, key: String?, defaultValue: Float): Float {
        return getCachedPreferences(context!!, spName!!).getFloat(key, defaultValue)
    }

    fun getFloat(context: Context?, key: String?): Float { return getFloat(context, DEFAULT_SP_NAME, key, 0f) }

    fun getFloat(context: Context?, key: String?, defaultValue: Float): Float {
        return getFloat(context, DEFAULT_SP_NAME, key, defaultValue)
    }

    fun getInt(context: Context?, spName: String?, key: String?, defaultValue: Int): Int {
        return getCachedPreferences(context!!, spName!!).getInt(key, defaultValue)
    }

    fun getInt(context: Context?, key: String?): Int {
        return getInt(context, DEFAULT_SP_NAME, key, 0)
    }

    fun getInt(context: Context?, key: String?, defaultValue: Int): Int {
        return getInt(context, DEFAULT_SP_NAME, key, defaultValue)
    }

    fun getLong(context: Context?, spName: String?, key: String?, defaultValue: Long): Long {
        return getCachedPreferences(context!!, spName!!).getLong(key, defaultValue)
    }

    fun getLong(context: Context?, key: String?): Long {
        return getLong(context, DEFAULT_SP_NAME, key, 0)
    }

    fun getLong(context: Context?, key: String?, defaultValue: Long): Long {
        return getLong(context, DEFAULT_SP_NAME, key, defaultValue)
    }

    /**
     * Returns the same cached instance the default-name helpers use, so edits made through it are
     * seen by them.
     */
    fun getPreferences(context: Context): SharedPreferences {
        return getCachedPreferences(context, DEFAULT_SP_NAME)
    }

    fun getString(context: Context?, spName: String?, key: String?, defaultValue: String?): String? {
        return getCachedPreferences(context!!, spName!!).getString(key, defaultValue)
    }

    /**
     * An absent key yields an empty string here, so callers cannot tell a missing key from a
     * stored empty one.
     */
    fun getString(context: Context?, key: String?): String? {
        return getString(context, DEFAULT_SP_NAME, key, "")
    }

    fun getString(context: Context?, key: String?, defaultValue: String?): String? {
        return getString(context, DEFAULT_SP_NAME, key, defaultValue)
    }

    /**
     * Android requires that the returned set not be modified; copy it before changing it.
     */
    fun getStringSet(context: Context?, spName: String?, key: String?, defaultValue: Set<String>?): Set<String>? {
        return getCachedPreferences(context!!, spName!!).getStringSet(key, defaultValue)
    }

    /**
     * Falls back to a new empty HashSet, so a missing key gives a non-null result.
     */
    fun getStringSet(context: Context?, key: String?): Set<String>? {
        return getStringSet(context, DEFAULT_SP_NAME, key, HashSet())
    }

    fun getStringSet(context: Context?, key: String?, defaultValue: Set<String>?): Set<String>? {
        return getStringSet(context, DEFAULT_SP_NAME, key, defaultValue)
    }

    /**
     * apply() returns before the disk write finishes, so a read right after this call already sees
     * the new value from memory.
     */
    fun putBoolean(context: Context?, spName: String?, key: String?, value: Boolean) {
        getCachedPreferences(context!!, spName!!).edit().putBoolean(key, value).apply()
    }

    fun putBoolean(context: Context?, key: String?, value: Boolean) {
        putBoolean(context, DEFAULT_SP_NAME, key, value)
    }

    fun putFloat(context: Context?, spName: String?, key: String?, value: Float) {
        getCachedPreferences(context!!, spName!!).edit().putFloat(key, value).apply()
    }

    fun putFloat(context: Context?, key: String?, value: Float) {
        putFloat(context, DEFAULT_SP_NAME, key, value)
    }

    fun putInt(context: Context?, spName: String?, key: String?, value: Int) {
        getCachedPreferences(context!!, spName!!).edit().putInt(key, value).apply()
    }

    fun putInt(context: Context?, key: String?, value: Int) {
        putInt(context, DEFAULT_SP_NAME, key, value)
    }

    fun putLong(context: Context?, spName: String?, key: String?, value: Long) {
        getCachedPreferences(context!!, spName!!).edit().putLong(key, value).apply()
    }

    fun putLong(context: Context?, key: String?, value: Long) {
        putLong(context, DEFAULT_SP_NAME, key, value)
    }

    fun putString(context: Context?, spName: String?, key: String?, value: String?) {
        getCachedPreferences(context!!, spName!!).edit().putString(key, value).apply()
    }

    fun putString(context: Context?, key: String?, value: String?) {
        putString(context, DEFAULT_SP_NAME, key, value)
    }

    fun putStringSet(context: Context?, spName: String?, key: String?, value: Set<String>?) {
        getCachedPreferences(context!!, spName!!).edit().putStringSet(key, value).apply()
    }

    fun putStringSet(context: Context?, key: String?, value: Set<String>?) {
        putStringSet(context, DEFAULT_SP_NAME, key, value)
    }

    // 依据特定名称remove
    fun remove(context: Context?, spName: String?, key: String?) {
        getCachedPreferences(context!!, spName!!).edit().remove(key).apply()
    }

    // 移除 spName = DEFAULT_SP_NAME
    fun remove(context: Context?, key: String?) {
        remove(context, DEFAULT_SP_NAME, key)
    }
}
