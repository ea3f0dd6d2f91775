/*
 * Binds search recommendation items into cartoon list rows and opens the chosen item when its row
 * is tapped. The binder inflates one row layout per holder and hands each item to the holder's
 * bind, which fills the text views, builds the tag line and shows or hides the corner badge. bind
 * also stores the item as the row's view tag and registers the holder as click listener. onClick
 * then reads that tag back, so a row only responds after it has been bound.
 */
package app.cartoon.search.adapter

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.book.fiction.R
import com.sysato.comic.apps.ComicBaseActivity
import com.sysato.comic.search.model.SearchRecommendItem
import com.sysato.comic.view.SimpleDraweeViewWithShadow
import kotlin.math.min

class CartoonSearchAdapter : com.drakeet.multitype.ItemViewBinder<SearchRecommendItem, CartoonSearchAdapter.CartoonViewHolder>() {

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): CartoonViewHolder =
            CartoonViewHolder(inflater.inflate(R.layout.cartoon_list_item_layout, parent, false))

    override fun onBindViewHolder(holder: CartoonViewHolder, item: SearchRecommendItem) {
        holder.bind(item)
    }

    class CartoonViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {

        /**
         * Each view is looked up once, on first access, and then cached for the life of this
         * holder.
         */
        private val mCover: SimpleDraweeViewWithShadow by lazy { itemView.findViewById<SimpleDraweeViewWithShadow>(R.id.cartoon_list_item_cover) }
        private val mTitle: TextView by lazy { itemView.findViewById<TextView>(R.id.cartoon_list_item_title) }
        private val mAuthor: TextView by lazy { itemView.findViewById<TextView>(R.id.cartoon_list_item_author) }
        private val mIntro: TextView by lazy { itemView.findViewById<TextView>(R.id.cartoon_list_item_intro) }
        private val mNumber: TextView by lazy { itemView.findViewById<TextView>(R.id.cartoon_list_item_number) }
        private val mType: TextView by lazy { itemView.findViewById<TextView>(R.id.cartoon_list_item_type) }
        private val mTag: TextView by lazy { itemView.findViewById<TextView>(R.id.cartoon_list_item_tag) }
        private val mCartoonTypeBg: ImageView by lazy { itemView.findViewById<ImageView>(R.id.cartoon_list_item_type_bg) }
        private val mCartoonTypeIcon: ImageView by lazy { itemView.findViewById<ImageView>(R.id.cartoon_list_item_type_icon) }

        override fun onClick(view: View?) {
            view?.let { v ->
                if (v.tag == null || v.tag !is SearchRecommendItem) {
                    return
                }
                val context = v.context
                if (context is ComicBaseActivity) {
                    val actionUrl = (v.tag as SearchRecommendItem).actionUrl
                    // With no action URL, a URL is built from the item's id and type instead, so
                    // both must be non-null here.
                    if (actionUrl.isNullOrEmpty()) {
                        context.handleUrl(context.buildUrlByTypeNoEpisode((v.tag as SearchRecommendItem).id!!, (v.tag as SearchRecommendItem).type!!, true))
                    } else {
                        context.handleUrl((v.tag as SearchRecommendItem).actionUrl)
                    }
                }
            }
        }

        fun bind(item: SearchRecommendItem) {
            mCover.setImageURI(item.imageUrl)
            mTitle.text = item.title
            mAuthor.text = item.subTitle
            mIntro.text = item.description
            mNumber.text = item.showStr
            // The first three "/"-separated tags are joined with single spaces, so "a/b/c/d" shows
            // "a b c". Null or empty tags leave the line blank.
            val sb: StringBuilder = StringBuilder()
            if (item.tags.isNullOrEmpty()) {
            } else {
                val tags = item.tags!!.split("/")
                val min = min(tags.size, 3)
                for (index in 0 until min) {
                    if (index > 0) {
                        sb.append(" ")
                    }
                    sb.append(tags[index])
                }
            }
            mType.text = sb.toString()
            val subscript = item.subscript

            // The badge is shown only when the subscript exists, has text and a colour, and the
            // colour parses. Each other path sets it to GONE, so a recycled row never keeps a
            // badge from an earlier item.
            subscript?.let {
                if (subscript.text.isNullOrEmpty()) {
                    mTag.visibility = View.GONE
                } else {
                    if (subscript.color.isNullOrEmpty()) {
                        mTag.visibility = View.GONE
                    } else {
                        mTag.visibility = View.VISIBLE
                        mTag.text = subscript.text
                        try {
                            val color = Color.parseColor(subscript.color)
                            val drawable = mTag.background
                            (drawable as GradientDrawable).setColor(color)
                        } catch (er: IllegalArgumentException) {
                            mTag.visibility = View.GONE
                        }
                    }
                }
            } ?: let {
                mTag.visibility = View.GONE
            }
            //不展示以下内容
            mCartoonTypeBg.visibility = View.GONE
            mCartoonTypeIcon.visibility = View.GONE
            // onClick reads the item from this tag.
            itemView.tag = item
            itemView.setOnClickListener(this)
        }
    }
}
