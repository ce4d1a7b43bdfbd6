/*
 * Marker annotation kept only in source and discarded when compiled.
 */
package co.evmevan.eggoid.extension

import kotlin.annotation.AnnotationRetention

@Retention(AnnotationRetention.SOURCE)
annotation class Duration
