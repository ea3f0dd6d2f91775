/*
 * Renders a SearchHistory item as a flow of clickable history chips plus a delete icon.
 * onBindViewHolder passes the list to bindHistory, which rebuilds the chips and sets the holder as
 * click listener on every chip and on the delete icon. Each chip carries its word in its tag.
 * onClick tells the two apart by view type: a TextView click sends its tag word to callback, and
 * an ImageView click calls deleteListener.
 */
package app.cartoon.search.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.book.fiction.R
import com.zhy.view.flowlayout.FlowLayout2 as FlowLayout

import com.drakeet.multitype.ItemViewBinder

class SearchHistoryAdapter(
        val callback: (String) -> Unit,
        val deleteListener: () -> Unit
) : ItemViewBinder<SearchHistory, SearchHistoryAdapter.SearchHistoryViewHolder>() {

    override fun onBindViewHolder(holder: SearchHistoryViewHolder, item: SearchHistory) {
        holder.bindHistory(item.history)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): SearchHistoryViewHolder {
        val view = inflater.inflate(R.layout.search_history_layout, parent, false)
        return SearchHistoryViewHolder(view)
    }

    // 搜索历史记录
    inner class SearchHistoryViewHolder(view: View) : RecyclerView.ViewHolder(view) , View.OnClickListener {
        private val mHistoryLayout: FlowLayout by lazy {
            view.findViewById<FlowLayout>(R.id.history_flow_layout)
        }
        private val mHistoryDelete: ImageView by lazy {
            view.findViewById<ImageView>(R.id.history_delete)
        }

        fun bindHistory(history: List<String>) {
            // A recycled holder still has the previous bind's chips, so they are removed before
            // the new history is added.
            mHistoryLayout.removeAllViews()
            for (word in history) {
                val item = LayoutInflater.from(itemView.context).inflate(R.layout.search_history_item_view, mHistoryLayout, false) as TextView
                item.text = word
                item.tag = word
                item.setOnClickListener(this)
                mHistoryLayout.addView(item)
            }
            // This runs on every bind, and each call replaces the previous listener rather than
            // adding another.
            mHistoryDelete.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            // Dispatch depends on chips being TextViews and the delete control being an ImageView.
            // A click from any other kind of view does nothing.
            when (v) {
                is TextView -> {
                    val tag = v.tag
                    if(tag !=null && tag is String){
                        callback(tag)
                    }
                }
                is ImageView -> deleteListener()
            }
        }

    }
}
