package dev.kiki.common.internal.datasource

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property delegate kept in the settings under [key]: reads give the stored value or
 * [defaultValue], writes store the new value.
 */
internal class DataSourceValueHolder<T>(
    private val sharedDataSource: SettingsSharedDataSource,
    private val key: String,
    private val defaultValue: T,
) : ReadWriteProperty<Any?, T> {

    override fun getValue(thisRef: Any?, property: KProperty<*>): T =
        sharedDataSource.get(key, defaultValue)

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        sharedDataSource.put(key, value)
    }
}
