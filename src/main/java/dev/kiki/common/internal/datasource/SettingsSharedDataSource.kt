/*
 * Stores SDK settings in one private SharedPreferences file. get and put pick the typed accessor
 * from the runtime type of the default or the value. Both therefore accept only Boolean, Int,
 * Long, Float or String and throw IllegalArgumentException for anything else.
 */
package dev.kiki.common.internal.datasource

import android.content.Context
import android.content.SharedPreferences

/**
 * The SDK's own SharedPreferences file. Values are Boolean, Int, Long, Float or String.
 */
internal class SettingsSharedDataSource(context: Context) {

    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * The stored value of [key], or [defaultValue] when nothing is stored under it.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: String, defaultValue: T): T = when (defaultValue) {
        is Boolean -> preferences.getBoolean(key, defaultValue) as T
        is Int -> preferences.getInt(key, defaultValue) as T
        is Long -> preferences.getLong(key, defaultValue) as T
        is Float -> preferences.getFloat(key, defaultValue) as T
        is String -> preferences.getString(key, defaultValue) as T
        else -> throw IllegalArgumentException("Unsupported setting type for $key")
    }

    /**
     * A null value matches no branch and throws, as a null default does in get.
     */
    fun <T> put(key: String, value: T) {
        val editor = preferences.edit()
        when (value) {
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            is String -> editor.putString(key, value)
            else -> throw IllegalArgumentException("Unsupported setting type for $key")
        }
        // apply updates the in-memory values at once, so a get right after put sees the new value
        // while the disk write runs in the background.
        editor.apply()
    }

    private companion object {
        const val PREFERENCES_NAME = "kiki_settings"
    }
}
