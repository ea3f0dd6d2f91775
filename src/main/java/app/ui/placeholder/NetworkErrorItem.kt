/*
 * Marker with no data; its type alone picks an error row binder.
 */
package app.ui.placeholder

class NetworkErrorItem
