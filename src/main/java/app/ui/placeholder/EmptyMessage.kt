/*
 * String resource id for the empty text, defaulting to the category empty message.
 */
package app.ui.placeholder

import com.book.fiction.R

class EmptyMessage(val messageRes: Int = R.string.category_content_empty)
