/*
 * Adds packageName to AppContext, giving an empty string if the platform returns null.
 */
package app.context2

val AppContext.packageName: String get() = application().packageName ?: ""
