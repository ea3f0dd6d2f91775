/*
 * Renders a HotWords item as a flow of clickable word chips and passes the tapped word to the
 * callback. onCreateViewHolder inflates the container and hands the callback to the holder.
 * onBindViewHolder passes the word list to bindWords, which rebuilds the chips. Each chip stores
 * its word in its tag, and onClick reads the tag back before calling the callback.
 */
package app.cartoon.search.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.book.fiction.R
import com.zhy.view.flowlayout.FlowLayout2 as FlowLayout

import com.drakeet.multitype.ItemViewBinder

class HotWordAdapter constructor(

    // 热门搜索点击
    private val callback: (String) -> Unit
) : ItemViewBinder<HotWords, HotWordAdapter.HotWordViewHolder>() {
    override fun onBindViewHolder(holder: HotWordViewHolder, item: HotWords) {
        holder.bindWords(item.words)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): HotWordViewHolder {
        val view = inflater.inflate(R.layout.search_hot_word_layout, parent, false)
        return HotWordViewHolder(view, callback)
    }

    // 热门搜索词
    class HotWordViewHolder constructor(view: View, private val listener: (String) -> Unit) : RecyclerView.ViewHolder(view), View.OnClickListener {
        private val mWordLayout: FlowLayout by lazy {
            view.findViewById<FlowLayout>(R.id.item_flow_layout)
        }

        fun bindWords(word: List<String>) {
            // A recycled holder still has chips from its previous bind, so clearing first keeps
            // words from piling up.
            mWordLayout.removeAllViews()
            for (w in word) {
                val item = LayoutInflater.from(itemView.context).inflate(R.layout.search_history_item_view, mWordLayout, false) as TextView
                item.text = w
                // The tag carries the word to onClick, so no per-chip listener is needed.
                item.tag = w
                item.setOnClickListener(this)
                mWordLayout.addView(item)
            }
        }

        override fun onClick(v: View?) {
            val tag = v?.tag
            // A view with no tag, or a tag that is not a String, is ignored.
            if (tag != null && tag is String) {
                listener(tag)
            }
        }

    }
}
