/*
 * Shows the favorite folders from FolderMoveViewModel in a three-column grid, filtered by the type
 * and key passed in by Launcher.launch. onCreate reads those arguments, wires the grid, binders
 * and create button, then loadFolders collects the folder flow into the shared adapter. Tapping a
 * folder, tapping the leading create tile, or getting a key back from CreateFolderDialogFragment
 * each ends in finishWithResult, which returns that key under "folder_key".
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
import com.blankj.utilcode.util.r
import com.book.fiction.R
import com.sysato.comic.activity.BaseActivity
import com.sysato.comic.apps.fragments.folder.binder.CreateFolderBinder
import com.sysato.comic.apps.fragments.folder.binder.CreateFolderItem
import com.sysato.comic.apps.fragments.folder.binder.FolderItemBinder
import com.sysato.comic.db.folder.entity.FavoriteFolder
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import lib.base.core.databinding.BookcaseActivityFolderMoveBinding
import lib.base.core.list.adapter.CommonMultiTypeAdapter
import lib.base.core.utils.ClickUtils
import lib.base.core.utils.IntentArgs

class FolderMoveActivity : BaseActivity() {

    /**
     * Shared by the grid and by spacingDecoration, which checks positions against its item count.
     */
    private val adapter = CommonMultiTypeAdapter({})
    private lateinit var viewModel: FolderMoveViewModel
    private var folderType = -1
    private var folderKey: String = ""
    private lateinit var binding: BookcaseActivityFolderMoveBinding

    @SuppressLint("NotifyDataSetChanged")
    private fun loadFolders() {
        viewModel = ViewModelProvider(this)[FolderMoveViewModel::class.java]
        // Each emission replaces the whole list with the create tile first, so folder n sits at
        // adapter position n + 1, and a full refresh follows because every position may have
        // shifted.
        lifecycleScope.launch {
            viewModel.getFolders(folderType, folderKey).collect {
                adapter.items.clear()
                adapter.items.add(CreateFolderItem())
                adapter.items.addAll(it)
                adapter.notifyDataSetChanged()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = BookcaseActivityFolderMoveBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = getString(R.string.bookcase_favorite_folder_move_title)

        folderType = IntentArgs.getInt(this, savedInstanceState, "type", -1)
        folderKey = IntentArgs.getString(this, savedInstanceState, "key", "")
        // Without a type the folders cannot be filtered, so the activity is asked to finish.
        if (folderType == -1) {
            finish()
        }

        binding.recyclerView.apply {
            layoutManager = GridLayoutManager(this@FolderMoveActivity, 3)
            addItemDecoration(spacingDecoration)
            adapter = this@FolderMoveActivity.adapter
        }

        // The create tile answers with the marker key "-1" rather than a folder key, so the caller
        // can tell it apart from a real folder.
        adapter.register(CreateFolderItem::class, CreateFolderBinder{
            finishWithResult("-1")
        })
        adapter.register(FavoriteFolder::class, FolderItemBinder { key ->
            finishWithResult(key)
        })

        binding.createButton.setOnClickListener {
            // Ignores rapid repeat taps so the dialog is not added twice.
            if (ClickUtils.isFastClick()) return@setOnClickListener
            val fragmentManager = supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction().apply {
                add(CreateFolderDialogFragment.newInstance(folderType) { folderKey ->
                    finishWithResult(folderKey)
                }, "favorite_folder_create")
            }
            fragmentTransaction.commit()
        }

        loadFolders()
    }

    /**
     * Every path that makes a choice ends here, with RESULT_OK and the key in the "folder_key"
     * extra.
     */
    private fun finishWithResult(key: String) {
        val intent = Intent()
        intent.putExtra("folder_key", key)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    companion object Launcher {

        /**
         * Starting from the fragment sends the result back to that fragment's onActivityResult
         * under requestCode. The type is put into the intent as a string and the key as given.
         */
        fun launch(fragment: Fragment, key: String, type: Int, requestCode: Int) {
            val intent = Intent(fragment.context, FolderMoveActivity::class.java)
            intent.putExtra("type", type.toString())
            intent.putExtra("key", key)
            fragment.startActivityForResult(intent, requestCode)
        }
    }

    private val spacingDecoration = object : RecyclerView.ItemDecoration() {

        // These offsets come from r.a, and the side value is split across the three columns below.
        private var topSpacing = r.a(16f)
        private var sideSpacing = r.a(16f)
        private var bottomSpacing = r.a(5f)

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)
            val position = parent.getChildAdapterPosition(view)
            if (position < 0 || position >= adapter.items.size) return
            // The column is position % 3, matching the three-span grid. With sideSpacing s = 48,
            // column 0 gets 48 on the left, column 1 (for example position 4) gets 24 on each
            // side, and column 2 gets 48 on the right. Each cell gives up 48 in total, so the
            // cells stay equal in width.
            when (position % 3) {
                0 -> {
                    outRect.apply {
                        left = sideSpacing
                        right = 0
                    }
                }
                1 -> {
                    outRect.apply {
                        left = sideSpacing shr 1
                        right = sideSpacing shr 1
                    }
                }
                else -> {
                    outRect.apply {
                        left = 0
                        right = sideSpacing
                    }
                }
            }
            outRect.top = topSpacing
            outRect.bottom = bottomSpacing
        }
    }
}
