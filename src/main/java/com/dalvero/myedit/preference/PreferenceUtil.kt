/*
 * Turns entries of one private SharedPreferences file into Kotlin property delegates, so a
 * property declared with preference or stringListPreference reads or writes its key on every
 * access. init must run first, because prefs and appContext are lateinit and every delegate and
 * resetToDefaults touch prefs directly. Scalar values go straight to the matching typed getter and
 * putter, and string lists are stored as JSON array text under a single key.
 */
package com.dalvero.myedit.preference

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

object PreferenceUtil {
    lateinit var appContext: Context
        private set
    private const val PREF_NAME = "myedit_preferences"
    internal lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        // Keeps the application context, not the passed one, so this singleton does not hold on to
        // an Activity.
        appContext = context.applicationContext
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    fun <T> preference(
        key: String,
        defaultValue: T
    ): ReadWriteProperty<Any?, T> =
        object : ReadWriteProperty<Any?, T> {
            @Suppress("UNCHECKED_CAST")
            override fun getValue(thisRef: Any?, property: KProperty<*>): T {
                // The branch is picked from defaultValue, not from what is stored, so a key saved
                // as an Int but read with a String default makes SharedPreferences throw
                // ClassCastException; a null default reaches else and throws.
                return when (defaultValue) {
                    is Boolean -> prefs.getBoolean(key, defaultValue) as T
                    is String -> prefs.getString(key, defaultValue) as T
                    is Int -> prefs.getInt(key, defaultValue) as T
                    is Float -> prefs.getFloat(key, defaultValue) as T
                    is Long -> prefs.getLong(key, defaultValue) as T
                    else -> throw IllegalArgumentException("Unsupported type")
                }
            }

            override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
                with(prefs.edit()) {
                    // Dispatch is on the runtime type of the new value, so assigning null to a
                    // nullable T throws instead of removing the key.
                    when (value) {
                        is Boolean -> putBoolean(key, value)
                        is String -> putString(key, value)
                        is Int -> putInt(key, value)
                        is Float -> putFloat(key, value)
                        is Long -> putLong(key, value)
                        else -> throw IllegalArgumentException("Unsupported type")
                    }
                    // apply updates the in-memory map at once and writes to disk later, so the
                    // next getValue already sees the new value.
                    apply()
                }
            }
        }

    // =================================================================
    // 설정 초기화 함수
    // 기타 모든 설정을 삭제하지만, 첫 실행 가이드 완료 여부는 유지합니다.
    // =================================================================
    fun resetToDefaults() {
        // The intro flag is read before the wipe; both apply calls are queued in order, so the
        // flag is written back after clear.
        val isIntroCompleted = prefs.getBoolean("is_intro_completed", false)
        
        // 모든 설정 삭제
        prefs.edit().clear().apply()
        
        // 가이드 완료 여부 복구
        prefs.edit().putBoolean("is_intro_completed", isIntroCompleted).apply()
    }

    fun stringListPreference(
        key: String,
        defaultValue: List<String> = emptyList()
    ): ReadWriteProperty<Any?, List<String>> =
        object : ReadWriteProperty<Any?, List<String>> {
            override fun getValue(thisRef: Any?, property: KProperty<*>): List<String> {
                // A missing key returns defaultValue, and text that does not parse as a JSON array
                // is caught below and also returns defaultValue.
                val jsonString = prefs.getString(key, null) ?: return defaultValue
                return try {
                    val jsonArray = JSONArray(jsonString)
                    List(jsonArray.length()) { index -> jsonArray.getString(index) }
                } catch (e: Exception) {
                    defaultValue
                }
            }

            override fun setValue(thisRef: Any?, property: KProperty<*>, value: List<String>) {
                val jsonArray = JSONArray()
                value.forEach { jsonArray.put(it) }
                // listOf("a", "b") is stored as ["a","b"]; an empty list stores [] rather than
                // removing the key, so later reads return an empty list, not defaultValue.
                prefs.edit().putString(key, jsonArray.toString()).apply()
            }
        }
}

/**
 * 배경 이미지 사용이 켜져 있고 경로가 비어 있지 않은지 확인
 */
fun isBackgroundImageSet(): Boolean {
    val pref = Pref
    // True only when the flag is on and the path has at least one character.
    return pref.useBackgroundImage && pref.backgroundImagePath.length > 0
}
