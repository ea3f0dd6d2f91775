/*
 * Turns category items into list rows, each showing a cover, title, author, intro, count text, up
 * to three tags, an optional colored text badge and an optional corner icon. onCreateViewHolder
 * inflates the row layout and onBindViewHolder hands each item to the holder's bind. bind fills
 * the views, stores the item in the row's tag and registers the holder as the click listener. A
 * click then reads that tag, opens the item's URL through the hosting ComicBaseActivity and
 * reports the click along with the adapter's sourceType and sourceId.
 */
package category.adapter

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
import com.sysato.comic.models.CategoryResult
import com.sysato.comic.view.SimpleDraweeViewWithShadow

import com.drakeet.multitype.ItemViewBinder

import analytics.LogDispatcher
import app.image.ImageLoader

/**
 * sourceType and sourceId are used only in the click report, so every row bound by one adapter
 * reports the same pair.
 */
class CartoonListAdapter(private val sourceType: Int, private val sourceId: Int) : ItemViewBinder<CategoryResult.CategoryItem, CartoonListAdapter.CartoonViewHolder>() {
    override fun onBindViewHolder(holder: CartoonViewHolder, item: CategoryResult.CategoryItem) {
        holder.bind(item)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): CartoonViewHolder {
        val view = inflater.inflate(R.layout.cartoon_list_item_layout, parent, false)
        return CartoonViewHolder(view)
    }

    /**
     * Declared inner so that onClick can read the outer adapter's sourceType and sourceId.
     */
    inner class CartoonViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        /**
         * Each lazy lookup calls findViewById once per holder, on first access, and the same view
         * is reused on every later rebind of a recycled holder.
         */
        private val mCover by lazy {
            view.findViewById<SimpleDraweeViewWithShadow>(R.id.cartoon_list_item_cover)
        }
        private val mTitle by lazy {
            view.findViewById<TextView>(R.id.cartoon_list_item_title)
        }
        private val mAuthor by lazy {
            view.findViewById<TextView>(R.id.cartoon_list_item_author)
        }
        private val mIntro by lazy {
            view.findViewById<TextView>(R.id.cartoon_list_item_intro)
        }
        private val mNumber by lazy {
            view.findViewById<TextView>(R.id.cartoon_list_item_number)
        }
        private val mType by lazy {
            view.findViewById<TextView>(R.id.cartoon_list_item_type)
        }
        private val mTag by lazy {
            view.findViewById<TextView>(R.id.cartoon_list_item_tag)
        }

        private val mCartoonTypeBg by lazy {
            view.findViewById<ImageView>(R.id.cartoon_list_item_type_bg)
        }

        private val mCartoonTypeIcon by lazy {
            view.findViewById<ImageView>(R.id.cartoon_list_item_type_icon)
        }

        /**
         * The item comes from the tag that bind sets last. If the context is not a
         * ComicBaseActivity, nothing happens: there is no navigation and no report.
         */
        override fun onClick(view: View?) {
            view?.let {
                val itemTag = it.tag
                if (itemTag != null && itemTag is CategoryResult.CategoryItem) {
                    val activity = it.context
                    if (activity is ComicBaseActivity) {
                        activity.handleUrl(activity.buildUrlByTypeNoEpisode(itemTag.id, itemTag.type, true))
                        LogDispatcher.reportSpecialCartoon(activity, sourceType, sourceId, itemTag.id)
                    }
                }
            }
        }

        fun bind(item: CategoryResult.CategoryItem) {
            mCover.setImageURI(item.imgUrl)
            mTitle.text = item.title
            mAuthor.text = item.author
            mIntro.text = item.description
            mNumber.text = item.showStr

            // Show at most the first three "/"-separated tags, joined by spaces
            val tagBuilder = StringBuilder()
            if (!item.tagName.isNullOrEmpty()) {
                // For example, "a/b/c/d" gives "a b c" and "a" gives "a". A null or empty tagName
                // leaves the text empty.
                item.tagName.split("/").also {
                    for(i in 0 until minOf(it.size, 3)) {
                        if(i > 0) {
                            tagBuilder.append(" ")
                        }
                        tagBuilder.append(it[i])
                    }
                }
            }
            mType.text = tagBuilder.toString()

            // The badge is shown only when subscript is present and both words and color are
            // non-empty; in every other case it is hidden.
            item.subscript?.let {
                val words = it.words
                val color = it.color
                if(words.isNullOrEmpty() || color.isNullOrEmpty()) {
                    mTag.visibility = View.GONE
                } else {
                    mTag.visibility = View.VISIBLE
                    mTag.text = words
                    try {
                        // parseColor throws IllegalArgumentException for a color string it does
                        // not recognize. The catch then hides the badge, even though its text was
                        // already set.
                        val colorValue = Color.parseColor(color)
                        val background = mTag.background as GradientDrawable
                        background.setColor(colorValue)
                    } catch (exp: IllegalArgumentException) {
                        mTag.visibility = View.GONE
                    }
                }
            } ?: run {
                mTag.visibility = View.GONE
            }

            // An empty URL hides the icon and its background just as null does; the two views are
            // always shown or hidden together.
            item.superscriptImage?.let {
                if(it.isEmpty()) {
                    mCartoonTypeBg.visibility = View.GONE
                    mCartoonTypeIcon.visibility = View.GONE
                } else {
                    mCartoonTypeBg.visibility = View.VISIBLE
                    mCartoonTypeIcon.visibility = View.VISIBLE
                    ImageLoader.display(it, mCartoonTypeIcon, 0)
                }
            } ?: run {
                mCartoonTypeBg.visibility = View.GONE
                mCartoonTypeIcon.visibility = View.GONE
            }

            // The tag and listener are reset on every bind because holders are recycled, so a
            // click always resolves to the item currently bound.
            itemView.tag = item
            itemView.setOnClickListener(this)
        }
    }
}
