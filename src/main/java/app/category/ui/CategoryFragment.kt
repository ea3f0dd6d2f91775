/*
 * Shows the tags of one category as a three-column grid, fed by a ViewModel that loads them
 * through a repository. newInstance stores the category id in the arguments. onViewCreated runs
 * before onActivityCreated, so the adapter, layout manager and decoration are all in place before
 * onActivityCreated binds the ViewModel and asks for data. The observer turns each load state into
 * an adapter call and copies Normal results into the shared items list, which is the adapter's own
 * backing list. Tapping a tag opens a list screen for it and reports the tap.
 */
package app.category.ui

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import analytics.LogDispatcher
import app.home.ApiService
import app.home.state.LoadState
import app.newhome.adapter.registerCommonBinder
import app.newhome.adapter.showEmpty
import app.newhome.adapter.showError
import app.newhome.adapter.showLoading
import category.adapter.CategoryAdapter
import com.book.fiction.R
import com.drakeet.multitype.MultiTypeAdapter
import com.sysato.comic.activity.CategoryListActivity
import com.sysato.comic.apps.fragments.BaseFragment
import com.sysato.comic.category.model.CategoryFragmentItem
import com.sysato.comic.logics.PrefsHelper

class CategoryFragment : BaseFragment() {

    private val items: ArrayList<Any> = ArrayList()

    /**
     * This falls back to -1 when the fragment has no arguments or the key is absent, so only
     * instances built by newInstance carry a real id.
     */
    private val mCategoryId by lazy {
        arguments?.run { getInt("category_id", -1) } ?: -1
    }
    private val adapter = MultiTypeAdapter()
    /**
     * The view is looked up on every access; requireView throws if this is read before
     * onCreateView or after onDestroyView.
     */
    private val recycler get() = requireView().findViewById<RecyclerView>(R.id.recycler)

    private lateinit var mViewModel: CategoryViewModel

    companion object {
        fun newInstance(categoryId: Int): CategoryFragment {
            return CategoryFragment().apply {
                arguments = Bundle().apply {
                    putInt("category_id", categoryId)
                }
            }
        }
    }

    private fun loadCategory() {
        // The gender is read from preferences on every call, so a reload picks up the current
        // setting.
        mViewModel.refreshCategoryFragment(mCategoryId, PrefsHelper.getUserGender(context))
    }

    private fun bindViewModel() {
        val repository = CategoryRepository(ApiService.create())
        // The factory and repository are only used when this fragment's store holds no
        // CategoryViewModel yet; otherwise the existing instance and its last state are reused.
        mViewModel = ViewModelProviders
                .of(this, CategoryViewModel.FACTORY(repository))
                .get(CategoryViewModel::class.java)
        // The observer is tied to the view lifecycle, so it is dropped in onDestroyView and a
        // recreated view gets a fresh one.
        mViewModel.result.observe(viewLifecycleOwner, Observer { result ->
            when (result) {
                is LoadState.Loading -> adapter.showLoading()
                is LoadState.Error -> adapter.showError()
                is LoadState.Empty -> adapter.showEmpty()
                is LoadState.Normal -> {
                    // The list instance is filled in place rather than replaced, because
                    // adapter.items points at this same object; clearing first stops a reload from
                    // appending duplicates.
                    items.clear()
                    items.addAll(result.data.data)
                    adapter.notifyDataSetChanged()
                }
            }
        })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        bindViewModel()
        loadCategory()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_category, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter.items = items
        // The common binder's callback requests the same category again.
        adapter.registerCommonBinder {
            loadCategory()
        }
        // The tapped item arrives as it; the parent category id, the tag name and the tag id go to
        // the list screen, and the same ids are logged. Nothing happens if the fragment has no
        // context.
        adapter.register(CategoryFragmentItem::class.java, CategoryAdapter {
            context?.let { context ->
                val categoryId = mCategoryId
                CategoryListActivity.start(context, categoryId, it.name, it.id)
                LogDispatcher.reportSpecialTag(context, categoryId, it.id)
            }
        })
        val layoutManager = GridLayoutManager(context, 3).apply {
            // Category items take one of three columns; every other row spans the full width.
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // For example, a row of three tags uses spans 1+1+1, while any other item type
                    // takes all 3 spans on a row of its own.
                    return when (adapter.items[position]) {
                        is CategoryFragmentItem -> 1
                        else -> 3
                    }
                }
            }
        }
        recycler.layoutManager = layoutManager
        recycler.adapter = adapter
        // Tag cells get equal padding on every side, so two neighbouring tags end up twice the
        // padding apart. Other items get zero offsets.
        recycler.addItemDecoration(object : RecyclerView.ItemDecoration() {

            // This is resolved lazily, on the first layout pass, when the fragment is attached and
            // resources are available.
            private val mItemPadding: Int by lazy {
                resources.getDimension(R.dimen.padding_6_size).toInt()
            }

            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                super.getItemOffsets(outRect, view, parent, state)
                val position = parent.getChildLayoutPosition(view)
                when (adapter.items[position]) {
                    is CategoryFragmentItem -> {
                        outRect.top = mItemPadding
                        outRect.bottom = mItemPadding
                        outRect.left = mItemPadding
                        outRect.right = mItemPadding
                    }
                    else -> {
                        outRect.top = 0
                        outRect.bottom = 0
                        outRect.left = 0
                        outRect.right = 0
                    }
                }
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
