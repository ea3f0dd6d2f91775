/*
 * Lets the user select and delete favorites of one content type, shown as a three-column grid of
 * single favorites and folder groups. The view model's flow pushes each new list into loadList,
 * which diffs it into the adapter and prunes the selection. Two lists hold the selection and are
 * shared by the row binders, the select-all toggle and the delete button: favorite ids and folder
 * ids. Confirming deletion removes the chosen favorites, then the chosen folders (optionally with
 * their contents), then signals the change. An empty list closes the screen.
 */
package com.sysato.comic.apps.fragments.bookcase.manager

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SizeUtils
import com.book.fiction.R
import com.book.fiction.databinding.BookcaseActivityFavoriteBinding
import com.book.fiction.ui.adapter.LoadMoreAdapter
import com.book.fiction.utils.IntentArgs
import com.sysato.comic.activity.BaseActivity
import com.sysato.comic.apps.fragments.favorite.binder.FavoriteBookBinder
import com.sysato.comic.apps.fragments.favorite.binder.FolderItemBinder2
import com.sysato.comic.db.bookcase.entity.FavoriteFolderGroup
import com.sysato.comic.db.bookcase.entity.FavoriteFolderItem
import com.sysato.comic.db.bookcase.entity.FavoriteItem
import com.sysato.comic.db.favorite.audio.AudioFavoriteRepository
import com.sysato.comic.db.favorite.book.BookFavoriteRepository
import com.sysato.comic.db.favorite.comic.ComicFavoriteRepository
import com.sysato.comic.db.folder.FolderRepository
import com.sysato.comic.db.video.favorite.VideoFavoriteRepository
import com.sysato.comic.logics.FavoriteManager
import com.sysato.comic.page.lifecycle.PageObserver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FavoriteManagerActivityV2 : BaseActivity() {

    companion object Launcher {

        @JvmStatic
        fun start(context: Context, type: Int) {
            // The type goes in as its decimal string under the key "type", which onCreate reads
            // back through IntentArgs with the same key.
            context.startActivity(Intent(context, FavoriteManagerActivityV2::class.java).apply {
                putExtra("type", type.toString())
            })
        }
    }

    private lateinit var binding: BookcaseActivityFavoriteBinding

    private lateinit var viewModel: FavoriteManagerViewModel

    /**
     * Only -1 is rejected in onCreate; any other value outside 0..3 makes tabIndex throw once
     * initViewModel runs.
     */
    private var type = -1

    /**
     * Ids of the selected single favorites (FavoriteFolderItem.data.id), passed straight to the
     * repository delete for the current type.
     */
    private val selectedIds = ArrayList<Int>()

    /**
     * Folder ids of the selected groups (FavoriteFolderGroup.data.folder.id), passed to
     * FolderRepository.deleteFolders.
     */
    private val selectedKeys = ArrayList<String>()

    private val adapter = LoadMoreAdapter({ })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = BookcaseActivityFavoriteBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // 获取类型
        type = IntentArgs.getInt(this, savedInstanceState, "type", -1)
        if (type == -1) {
            finish()
            return
        }

        // The recycler and its adapter are set up before the view model starts emitting, so the
        // first list has an adapter to land in.
        setupRecycler()

        setDeleteButtonEnabled(false)

        initViewModel()

        lifecycle.addObserver(PageObserver(this, "15"))
    }

    private fun setupRecycler() {
        binding.recycler.apply {
            layoutManager = GridLayoutManager(this@FavoriteManagerActivityV2, 3).apply {
                spanSizeLookup = GridSpanSizeLookup()
            }
            addItemDecoration(ItemSpacingDecoration())
            adapter = this@FavoriteManagerActivityV2.adapter
        }

        // Tapping a single favorite toggles its id in the selection; the delete button stays
        // enabled while either selection list is non-empty.
        adapter.register(
            FavoriteFolderItem::class.java,
            FolderItemBinder2(
                isSelectableAction = { true },
                isSelectedProvider = {
                    selectedIds.contains(it)
                },
                onClick = { _, item ->
                    if (selectedIds.contains(item.data.id)) {
                        selectedIds.remove(item.data.id)
                    } else {
                        selectedIds.add(item.data.id)
                    }
                    setDeleteButtonEnabled(selectedIds.size > 0 || selectedKeys.size > 0)
                })
        )

        // Folder groups toggle their folder id in the same way, in their own list, so the two
        // kinds of id never mix.
        adapter.register(
            FavoriteFolderGroup::class,
            FavoriteBookBinder(
                isManager = { true },
                isSelectedProvider = { selectedKeys.contains(it) },
                onClick = {
                    if (selectedKeys.contains(it)) {
                        selectedKeys.remove(it)
                    } else {
                        selectedKeys.add(it)
                    }
                    setDeleteButtonEnabled(selectedIds.size > 0 || selectedKeys.size > 0)
                })
        )

        binding.selectAll.setOnClickListener {
            val isSelected = it.isSelected
            if (isSelected) {
                it.isSelected = false
                selectedIds.clear()
                selectedKeys.clear()
            } else {
                it.isSelected = true
                // 先清空已有选中项, 避免重复添加
                selectedIds.clear()
                selectedKeys.clear()
                // Walks the rows currently in the adapter, so only items already loaded get
                // selected.
                adapter.items.forEach { item ->
                    when (item) {
                        is FavoriteFolderItem -> {
                            selectedIds.add(item.data.id)
                        }
                        is FavoriteFolderGroup -> {
                            selectedKeys.add(item.data.folder.id)
                        }
                    }
                }
            }
            updateSelectAllButton()
            // Redraws every row with a payload instead of rebinding from scratch, so each binder
            // re-reads its isSelectedProvider.
            adapter.notifyItemRangeChanged(0, adapter.items.size, 5)
            setDeleteButtonEnabled(selectedIds.size > 0 || selectedKeys.size > 0)
        }

        binding.deleteButton.setOnClickListener {
            if (selectedIds.size > 0 || selectedKeys.size > 0) {
                // The first argument tells the dialog whether any folder is selected; its
                // callback's second argument decides whether a folder's contents are removed as
                // well.
                DeleteConfirmDialog.newInstance(selectedKeys.size > 0,
                        { _, isDeleteBooks ->
                            lifecycleScope.launch {
                                // 1. 删除选中的收藏
                                deleteSelected(selectedIds)
                                // 2. 删除选中的文件夹, 需要时一并取消文件夹内作品的收藏
                                deleteFolderItems(selectedKeys, isDeleteBooks)
                                // 3. 删除完成后再通知收藏变更
                                FavoriteManager.notifyFavoriteChanged()
                            }

                            // These resets run right after the coroutine is launched, without
                            // waiting for the deletes. The selection lists are left as they are;
                            // loadList prunes them when the refreshed list arrives.
                            setDeleteButtonEnabled(false)
                            binding.selectAll.isSelected = false
                            updateSelectAllButton()

                        }, View.OnClickListener { })
                        .show(supportFragmentManager, "delete_favorite")
            }
        }
    }

    private fun initViewModel() {
        viewModel = ViewModelProvider(this)[FavoriteManagerViewModel::class.java]
        lifecycleScope.launchWhenCreated {
            // The type is mapped to a tab index before it is handed to the view model; each
            // emitted list replaces the grid contents.
            viewModel.getFavorites(tabIndex(type)).collect { list: List<FavoriteItem> ->
                loadList(list)
            }
        }
    }

    private suspend fun loadList(newItems: List<FavoriteItem>) {
        // An empty list closes the screen, so deleting the last entry leaves the manager.
        if (newItems.isEmpty()) {
            finish()
            return
        }

        // 计算新旧数据的差异
        val result = withContext(Dispatchers.IO) {
            DiffUtil.calculateDiff(
                    FavoriteDiffCallback(
                            newData = newItems,
                            oldData = adapter.items
                    ),
                    true
            )
        }
        adapter.items.clear()
        adapter.items.addAll(newItems)
        result.dispatchUpdatesTo(adapter)
        // 数据刷新情况下, 过滤失效的选中数据
        selectedIds.retainAll { id ->
            newItems.find {
                id == ((it as? FavoriteFolderItem)?.data?.id ?: -1)
            } != null
        }
        selectedKeys.retainAll { key ->
            newItems.find {
                key == ((it as? FavoriteFolderGroup)?.data?.folder?.id ?: "")
            } != null
        }
    }

    private fun setDeleteButtonEnabled(canDelete: Boolean) {
        binding.deleteButton.run {
            isEnabled = canDelete
            isClickable = canDelete
            if (canDelete) {
                setTextColor(resources.getColor(R.color.can_delete_color))
            } else {
                setTextColor(resources.getColor(R.color.can_not_delete_color))
            }
        }
    }

    private fun updateSelectAllButton() {
        if (binding.selectAll.isSelected) {
            binding.selectAll.setText(R.string.cancel_all_select)
            binding.selectAll.setTextColor(resources.getColor(R.color.cancel_all_select_color))
        } else {
            binding.selectAll.setText(R.string.all_select)
            binding.selectAll.setTextColor(resources.getColor(R.color.all_select_color))
        }
    }

    private suspend fun deleteSelected(deleteList: ArrayList<Int>) {
        // Types outside 0..3 match no branch and delete nothing.
        when (type) {
            0 -> ComicFavoriteRepository.deleteFavorites(deleteList)
            1 -> BookFavoriteRepository.deleteFavorites(deleteList)
            2 -> VideoFavoriteRepository.deleteFavorites(deleteList)
            3 -> AudioFavoriteRepository.deleteFavorites(deleteList)
        }
    }

    // 此处的 id 是文件夹的 Id
    private suspend fun deleteFolderItems(folderItems: ArrayList<String>, cancelFolderFavorite: Boolean) {
        // The contents of each chosen folder are read from the groups the adapter holds right now,
        // so this has to run while those groups are still listed. Their ids go through the same
        // type-specific delete as single favorites.
        if (cancelFolderFavorite) {
            val bookIds = ArrayList<Int>()
            adapter.items.forEach { item ->
                if (item is FavoriteFolderGroup) {
                    if (folderItems.contains(item.data.folder.id)) {
                        item.data.items.forEach {
                            bookIds.add(it.data.id)
                        }
                    }
                }
            }
            deleteSelected(bookIds)
        }

        // The folders themselves are always deleted, whether or not their contents were removed.
        FolderRepository.deleteFolders(folderItems)
    }

    // 将页面类型转换为收藏列表的 tab 序号
    fun tabIndex(tabType: Int): Int {
        return when (tabType) {
            0 -> 1
            1 -> 3
            2 -> 2
            3 -> 4
            else -> {
                throw IllegalStateException("Un handle tabType: $tabType")
            }
        }
    }

    class FavoriteDiffCallback(
            private val newData: List<Any>,
            private val oldData: List<Any>
    ) : DiffUtil.Callback() {

        override fun getOldListSize(): Int {
            return oldData.size
        }

        override fun getNewListSize(): Int {
            return newData.size
        }

        /**
         * Rows match only when both are the same kind and share their key: the favorite id for
         * single items and the folder id for groups. A folder and a single favorite never match.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldItem = oldData[oldItemPosition]
            val newItem = newData[newItemPosition]
            return if (oldItem is FavoriteFolderItem && newItem is FavoriteFolderItem) {
                oldItem.data.id == newItem.data.id
            } else if (oldItem is FavoriteFolderGroup && newItem is FavoriteFolderGroup) {
                oldItem.data.folder.id == newItem.data.folder.id
            } else {
                false
            }
        }

        /**
         * Contents are never compared, so the diff reports only inserts, removals and moves, never
         * changes. Selection highlights are redrawn through the select-all payload refresh.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return true
        }
    }

    private class ItemSpacingDecoration : RecyclerView.ItemDecoration() {

        private val topSpace = SizeUtils.dp2px(16f)
        private val horSpace = SizeUtils.dp2px(16f)
        private val bottomSpace = SizeUtils.dp2px(5f)

        /**
         * The offset is chosen from the position modulo 3, which stays correct only because
         * GridSpanSizeLookup gives each item one span. With the 16 dp gap, column 0 gets left 16
         * dp and right 0, column 1 gets 8 dp on each side, and column 2 gets left 0 and right 16
         * dp.
         */
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)
            val position = parent.getChildAdapterPosition(view)
            if (position == RecyclerView.NO_POSITION) {
                return
            }

            when (position % 3) {
                0 -> {
                    outRect.left = horSpace
                    outRect.right = 0
                }
                1 -> {
                    outRect.left = horSpace.shr(1)
                    outRect.right = horSpace shr 1
                }
                else -> {
                    outRect.left = 0
                    outRect.right = horSpace
                }
            }
            outRect.top = topSpace
            outRect.bottom = bottomSpace
        }
    }

    private class GridSpanSizeLookup : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            // Every item takes exactly one of the three spans; ItemSpacingDecoration relies on
            // this for its column math.
            return 1
        }
    }
}
