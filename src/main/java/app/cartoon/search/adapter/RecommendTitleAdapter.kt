/*
 * Binds the static title row that heads the recommendation list. Each RecommendTitleItem gets one
 * inflated title layout, and nothing is bound per item.
 */
package app.cartoon.search.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.book.fiction.R

class RecommendTitleAdapter : com.drakeet.multitype.ItemViewBinder<RecommendTitleItem, RecommendTitleAdapter.RecommendTitleViewHolder>() {
    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): RecommendTitleViewHolder =
            RecommendTitleViewHolder(inflater.inflate(R.layout.search_recommend_titile_layout, parent, false))

    /**
     * Left empty because the title row shows only what its layout defines.
     */
    override fun onBindViewHolder(holder: RecommendTitleViewHolder, item: RecommendTitleItem) {

    }

    class RecommendTitleViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
