package app.theme

import com.book.fiction.R

/**
 * The view ids that the search result screens look up, under one name each.
 */
object ViewIds {
    val loading = R.id.loading
    val error = R.id.error
    val search_result_view_pager = R.id.search_result_view_pager
    val search_result_tab_layout = R.id.search_result_tab_layout
    val search_list_recycler_view = R.id.search_list_recycler_view
}
