/*
 * Marker with no data; its type alone selects FooterDelegate for rendering.
 */
package app.ui.placeholder

class FooterItem
