/*
 * Marker with no data; its type alone selects a loading row binder.
 */
package app.ui.placeholder

class LoadingItem
