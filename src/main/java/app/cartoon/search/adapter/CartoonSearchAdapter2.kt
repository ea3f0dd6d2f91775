/*
 * Binds a SearchItem into a cartoon list row for a MultiType list: onCreateViewHolder inflates the
 * row layout and onBindViewHolder passes each item to the holder's bind. bind fills the cover,
 * text fields, up to three tags and a subscript badge, then stores the item in itemView.tag and
 * registers the holder as the click listener. onClick reads the item back from that tag and asks a
 * ComicBaseActivity context to open the item's URL. A click therefore does nothing useful until
 * bind has run for the row.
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
import com.drakeet.multitype.ItemViewBinder
import com.sysato.comic.apps.ComicBaseActivity
import com.sysato.comic.search.model.SearchItem
import com.sysato.comic.view.SimpleDraweeViewWithShadow

class CartoonSearchAdapter2 : ItemViewBinder<SearchItem, CartoonSearchAdapter2.CartoonViewHolder>() {
    override fun onBindViewHolder(holder: CartoonViewHolder, item: SearchItem) {
        holder.bind(item)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): CartoonViewHolder {
        return CartoonViewHolder(inflater.inflate(R.layout.cartoon_list_item_layout, parent, false))
    }

    class CartoonViewHolder(view: View): RecyclerView.ViewHolder(view), View.OnClickListener {

        /**
         * Each view is looked up on first access and then cached, so a recycled holder reuses the
         * same references across binds.
         */
        private val mCover by lazy { view.findViewById<SimpleDraweeViewWithShadow>(R.id.cartoon_list_item_cover) }
        private val mTitle by lazy { view.findViewById<TextView>(R.id.cartoon_list_item_title) }
        private val mAuthor by lazy { view.findViewById<TextView>(R.id.cartoon_list_item_author) }
        private val mIntro by lazy { view.findViewById<TextView>(R.id.cartoon_list_item_intro) }
        private val mNumber by lazy { view.findViewById<TextView>(R.id.cartoon_list_item_number) }
        private val mType by lazy { view.findViewById<TextView>(R.id.cartoon_list_item_type) }
        private val mTag by lazy { view.findViewById<TextView>(R.id.cartoon_list_item_tag) }

        private val mCartoonTypeBg by lazy { view.findViewById<ImageView>(R.id.cartoon_list_item_type_bg) }
        private val mCartoonTypeIcon by lazy { view.findViewById<ImageView>(R.id.cartoon_list_item_type_icon) }

        /**
         * Silently ignores clicks whose tag is not a SearchItem or whose context is not a
         * ComicBaseActivity.
         */
        override fun onClick(v: View?) {
            if (v != null) {
                val item = v.tag
                if (item is SearchItem) {
                    val ctx = v.context
                    if (ctx is ComicBaseActivity) {
                        // Without an explicit action URL, build one from the item's id and type
                        if (item.actionUrl.isNullOrEmpty()) {
                            // This branch requires id and type to be set; the !! operators throw
                            // NullPointerException if either is null.
                            ctx.handleUrl(
                                ctx.buildUrlByTypeNoEpisode(
                                    item.id!!,
                                    item.type!!,
                                    true
                                )
                            )
                        } else {
                            ctx.handleUrl(item.actionUrl)
                        }
                    }
                }
            }
        }

        fun bind(item: SearchItem) {
            mCover.setImageURI(item.imageUrl)
            mTitle.text = item.title
            mAuthor.text = item.subTitle
            mIntro.text = item.description
            mNumber.text = item.showStr
            val sb = StringBuilder()
            // Show at most three of the slash-separated tags
            if (!item.tags.isNullOrEmpty()) {
                // For "a/b/c/d" the loop joins the first three parts into "a b c". Null or empty
                // tags leave sb empty, so a recycled row's previous tags are cleared.
                val tags = item.tags!!.split("/")
                for (index in 0 until Math.min(tags.size, 3)) {
                    if (index > 0) {
                        sb.append(" ")
                    }
                    sb.append(tags[index])
                }
            }
            mType.text = sb.toString()

            bindTag(mTag, item.subscript)

            // Both type views are hidden on every bind, whatever the item.
            mCartoonTypeBg.visibility = View.GONE
            mCartoonTypeIcon.visibility = View.GONE

            // The tag is how onClick finds the item; rebinding overwrites it, so a recycled row
            // always opens its current item.
            itemView.tag = item
            itemView.setOnClickListener(this)
        }

        private fun bindTag(view: TextView, subscript: com.sysato.comic.search.model.Subscript?) {
            // The badge appears only when the subscript, its text and its color are all present;
            // every other case hides it, resetting state left by an earlier bind.
            if (subscript != null && !subscript.text.isNullOrEmpty() && !subscript.color.isNullOrEmpty()) {
                view.visibility = View.VISIBLE
                view.text = subscript.text
                try {
                    // An unparseable color string makes parseColor throw IllegalArgumentException,
                    // which hides the badge instead of failing the bind.
                    val color = Color.parseColor(subscript.color)
                    (view.background as GradientDrawable).setColor(color)
                } catch (e: IllegalArgumentException) {
                    view.visibility = View.GONE
                }
            } else {
                view.visibility = View.GONE
            }
        }
    }
}
