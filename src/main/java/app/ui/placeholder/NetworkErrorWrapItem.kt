/*
 * Marker with no data; picks the content-height network error row.
 */
package app.ui.placeholder

class NetworkErrorWrapItem
