package dev.kiki.common.internal.extension

/**
 * A missing Boolean counts as true.
 */
internal fun Boolean?.orTrue(): Boolean = this ?: true

/**
 * A missing Boolean counts as false.
 */
internal fun Boolean?.orFalse(): Boolean = this ?: false

/**
 * A missing Long counts as 0.
 */
internal fun Long?.orZero(): Long = this ?: 0L
