package dev.kiki.common.internal.annotaion

/**
 * Marks a declaration that is visible outside its package only for the SDK's own modules; host
 * apps must not use it.
 */
@MustBeDocumented
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY)
internal annotation class KikiInternalApi
