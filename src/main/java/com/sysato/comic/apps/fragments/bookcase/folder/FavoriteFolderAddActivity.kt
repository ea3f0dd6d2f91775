/*
 * Lets the user pick favorite folders of one type from a three-column grid and returns the picked
 * ids to the fragment that launched it. launch packs the type and folder key into the intent.
 * onCreate reads the type back and binds the shared items list to the adapter. It uses a
 * FolderItemBinder2 whose checked state comes from selectedIds, then starts observeFolders. Each
 * emission of the view model's folder flow replaces items and drops selected ids whose folders are
 * gone, so confirm returns only ids of listed folders.
 */
package com.sysato.comic.apps.fragments.bookcase.folder

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.comic.core.databinding.BookcaseActivityFavoriteFolderAddBinding
import app.comic.core.util.IntentArgs
import com.blankj.utilcode.util.r
import com.book.fiction.R
import com.sysato.comic.activity.TitleBarActivity
import com.sysato.comic.apps.fragments.common.binder.FolderItemBinder2
import com.sysato.comic.db.folder.entity.FavoriteFolderItem
import h.a.a.g_2

class FavoriteFolderAddActivity : TitleBarActivity() {

    companion object {
        /**
         * The type is put as a string extra. The result arrives in the fragment's onActivityResult
         * under the given requestCode.
         */
        fun launch(fragment: Fragment, type: Int, folderKey: String, requestCode: Int) {
            val intent = Intent(fragment.context, FavoriteFolderAddActivity::class.java)
            intent.putExtra("type", type.toString())
            intent.putExtra("key", folderKey)
            fragment.startActivityForResult(intent, requestCode)
        }
    }

    private var type: Int = 0
    private lateinit var viewModel: FavoriteFolderAddViewModel
    private lateinit var binding: BookcaseActivityFavoriteFolderAddBinding
    private val adapter = g_2()
    /**
     * The adapter, the decoration's bounds check and the flow collector all share this list, so it
     * is changed in place and never reassigned.
     */
    private val items = ArrayList<FavoriteFolderItem>()
    private val itemDecoration = GridSpacingDecoration()
    /**
     * Holds the ids of the checked folders in tap order. The binder's callback toggles entries
     * here, and confirm returns the list as the "ids" extra.
     */
    private val selectedIds = ArrayList<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = BookcaseActivityFavoriteFolderAddBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setTitle(getString(R.string.bookcase_cartoon_list_title))

        // -1 is the fallback when no type is found, and it leads to finish.
        type = IntentArgs.getInt(this, savedInstanceState, "type", -1)
        IntentArgs.getString(this, savedInstanceState, "key", "")

        if (type == -1) {
            finish()
        }

        adapter.K(items)
        adapter.I(
            FavoriteFolderItem::class,
            FolderItemBinder2(
                checkTypePredicate = { true },
                selectedPredicate = {
                    selectedIds.contains(it)
                },
                callback = { _, item ->
                    val id = item.info().id
                    if (selectedIds.contains(id)) {
                        selectedIds.remove(id)
                    } else {
                        selectedIds.add(id)
                    }
                }
            )
        )
        binding.recyclerView.layoutManager = GridLayoutManager(binding.recyclerView.context, 3)
        binding.recyclerView.addItemDecoration(itemDecoration)
        binding.recyclerView.adapter = adapter

        binding.confirmButton.setOnClickListener {
            val data = Intent()
            // The result carries the whole selectedIds list with RESULT_OK, even when it is empty.
            data.putExtra("ids", selectedIds)
            setResult(Activity.RESULT_OK, data)
            finish()
        }

        observeFolders()
    }

    private inner class GridSpacingDecoration : RecyclerView.ItemDecoration() {

        /**
         * These spacing values are computed once, when the decoration is created with the
         * activity.
         */
        private val paddingTop = r.a(16f)
        private val paddingX = r.a(16f)
        private val paddingBottom = r.a(5f)

        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            super.getItemOffsets(outRect, view, parent, state)

            val position = parent.g0(view)

            // Positions outside items, such as a negative value, get no extra offsets.
            if (position < 0 || position >= items.size) return

            // Halving with shr 1 keeps each column's total horizontal inset equal to paddingX. If
            // paddingX were 48, the middle column would get 24 on each side, while the outer
            // columns get 48 on one side only.
            when (position % 3) {
                0 -> {
                    outRect.left = paddingX
                    outRect.right = 0
                }
                1 -> {
                    outRect.left = paddingX shr 1
                    outRect.right = paddingX shr 1
                }
                else -> {
                    outRect.left = 0
                    outRect.right = paddingX
                }
            }

            outRect.top = paddingTop
            outRect.bottom = paddingBottom
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun observeFolders() {
        // The view model is first assigned here, so nothing may read viewModel before
        // observeFolders runs.
        viewModel = ViewModelProvider(this).get(FavoriteFolderAddViewModel::class.java)

        lifecycleScope.f {
            viewModel.folders(type).collect {
                items.clear()
                items.addAll(it)
                adapter.notifyDataSetChanged()

                // 文件夹数据改变时，清除已删除的文件夹的勾选
                val ids = items.map { item -> item.info().id }
                // Without this pruning, the confirm button could return ids of folders that were
                // deleted while this page was open.
                val iterator = selectedIds.iterator()
                while (iterator.hasNext()) {
                    if (!ids.contains(iterator.next())) {
                        iterator.remove()
                    }
                }
            }
        }
    }

}
