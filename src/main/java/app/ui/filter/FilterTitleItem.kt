/*
 * Header text for a filter section, shown by FilterTitleDelegate.
 */
package app.ui.filter

class FilterTitleItem(val title: String)
