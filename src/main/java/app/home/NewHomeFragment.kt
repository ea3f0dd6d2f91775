/*
 * Shows the home feed for one category id: a multi-type list of HomeItem sections loaded through a
 * HomeViewModel, with a title bar and status bar that fade from transparent to white as the list
 * scrolls past a header. onCreate reads typeId, onCreateView creates the view model, and
 * onActivityCreated reads the saved gender, registers binders and observers in setupViews, then
 * requests the page. homeLiveData replaces the whole list, while categoryLiveData swaps the
 * content of one section and advances its page. The scroll listener, the visibility hook and both
 * bar-style methods share scrollOffset, headerHeight, displayType and userVisible, and status bar
 * font changes are delayed on a main-thread Handler.
 */
package app.home

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.newhome.adapter.CommonStateAdapter
import app.newhome.adapter.showEmpty
import app.newhome.adapter.showError
import app.newhome.adapter.showLoading
import app.home.list2.BannerBinder
import app.home.list2.CategoryBinder
import app.home.list2.HomeCategoryBinder
import app.home.list2.LinearCategoryAdapter
import app.home.list2.PosterMenuBinder
import app.home.list2.ThreeColumnCategoryAdapter
import app.home.list2.TwoColumnCategoryAdapter
import app.home.state.LoadState
import app.selection.AppUtils
import com.book.fiction.R
import com.sysato.comic.apps.ComicBaseActivity
import com.sysato.comic.apps.HomeActivity
import com.sysato.comic.apps.fragments.BaseFragment
import com.sysato.comic.home.model.ApiIndexCategoryChangeResult
import com.sysato.comic.home.model.HomeItem
import com.sysato.comic.home.model.toHomeContentItem
import com.sysato.comic.layouts.TabStyle
import com.sysato.comic.layouts.dialog.interest.InterestDialog
import com.sysato.comic.logics.PrefsHelper
import com.drakeet.multitype.MultiTypeAdapter

class NewHomeFragment : BaseFragment() {

    /**
     * Assigned in onCreateView, so setupViews, loadCategoryPage and handleItemClick must run after
     * it.
     */
    private lateinit var viewModel: HomeViewModel

    /**
     * Read from arguments under TYPE_ID, staying 0 without arguments; passed to every binder and
     * used to drop homeLiveData results for other categories.
     */
    private var typeId = 0
    /**
     * Accumulated vertical scroll in pixels, updated on every scroll even while hidden, so
     * setUserVisibleHint can restore the matching bar style.
     */
    private var scrollOffset = 0
    private var headerHeight = 0
    /**
     * Gates all bar styling, so only the visible fragment changes the activity's shared tab layout
     * and icons.
     */
    private var userVisible = false

    /**
     * The callback gets true for male: gender becomes 1, otherwise 2. The page is reloaded with
     * the new gender before it is saved, and saving is skipped when no context is attached.
     */
    private val mSelectInterestDialog: InterestDialog by lazy {
        InterestDialog((activity as ComicBaseActivity))
        {
            val isMaleSelected = it
            com.orhanobut.logger.Logger.d("isMaleSelected: $it")

            gender = if (isMaleSelected) 1 else 2
            loadCategoryPage()
            context?.let { ctx -> PrefsHelper.setUserGender(ctx, gender) }
        }
    }

    /**
     * Re-applies the bar style for the stored offset on becoming visible, because another page may
     * have restyled the shared bars; returns early if the view does not exist yet.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        userVisible = isVisibleToUser
        if (isVisibleToUser) {
            view?.findViewById<RecyclerView>(R.id.recycler) ?: return
            // Example: headerHeight 300 and offset 150 give alpha 0.5, while offset 400 switches
            // to the opaque black style.
            if (scrollOffset <= headerHeight)
                applyBarAlpha(scrollOffset.toFloat() / headerHeight)
            else
                applyBlackBarStyle()
        }
    }

    /**
     * Scales the shorter screen side against a 375-wide base; multiplying before dividing keeps
     * integer precision. Example: 1080 px gives 1080*334/375 = 961 for display type 7, else
     * 1080*236/375 = 679.
     */
    private fun calculateHeaderHeight() {
        val manager: WindowManager = requireActivity().getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val metrics = DisplayMetrics()
        manager.defaultDisplay.getMetrics(metrics)

        // Taking the smaller side keeps the height the same in landscape.
        val screenWidth = metrics.widthPixels.coerceAtMost(metrics.heightPixels)
        headerHeight =
            if (displayType == 7)
                screenWidth * 334 / 375
            else
                screenWidth * 236 / 375
    }

    private fun setupViews() {
        // One item class maps to several binders; the linker below picks one per item by its type
        // field.
        adapter.register(HomeItem::class)
            .to(
                BannerBinder(),
                PosterMenuBinder(typeId),
                CategoryBinder(typeId) { handleItemClick(it) },
                TwoColumnCategoryAdapter(typeId) { handleItemClick(it) },
                ThreeColumnCategoryAdapter(typeId) { handleItemClick(it) },
                LinearCategoryAdapter(typeId, { handleItemClick(it) }, { mSelectInterestDialog.updateAndShow() }),
                HomeCategoryBinder(typeId)
            )
            .withKotlinClassLinker { _, item ->
                when (item.type) {
                    1 -> BannerBinder::class
                    2 -> PosterMenuBinder::class
                    3 -> CategoryBinder::class
                    4 -> TwoColumnCategoryAdapter::class
                    5 -> ThreeColumnCategoryAdapter::class
                    6 -> LinearCategoryAdapter::class
                    7 -> HomeCategoryBinder::class
                    else -> ThreeColumnCategoryAdapter::class
                }
            }
        val recycler = requireView().findViewById<RecyclerView>(R.id.recycler)
        recycler.layoutManager = LinearLayoutManager(requireContext())
        recycler.setAdapter(adapter)

        recycler.addItemDecoration(object: RecyclerView.ItemDecoration(){
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                super.getItemOffsets(outRect, view, parent, state)
                // Spacing depends on the section type, so the item is looked up in the adapter's
                // list by position.
                val itemPosition = parent.getChildAdapterPosition(view)
                val adapter = parent.adapter as MultiTypeAdapter
                if (adapter.items[itemPosition] is HomeItem) {
                    when ((adapter.items[itemPosition] as HomeItem).type) {
                        // Banner (1) and type 7 get no side padding; their bottom gap shrinks to a
                        // third when a type 2 section follows. Example: itemPaddingBottom 30 gives
                        // a bottom gap of 10.
                        1, 7 -> {
                            if (itemPosition + 1 < adapter.items.size) {
                                if ((adapter.items[itemPosition + 1] as HomeItem).type == 2) {
                                    outRect.bottom = itemPaddingBottom / 3
                                } else {
                                    outRect.bottom = itemPaddingBottom
                                }
                            } else {
                                outRect.bottom = itemPaddingBottom
                            }
                        }
                        // Type 6 spans the full width and only gets bottom spacing.
                        6 -> {
                            outRect.bottom = itemPaddingBottom
                        }
                        else -> {
                            // All other types are inset on both sides.
                            outRect.left = itemPadding
                            outRect.right = itemPadding
                            outRect.bottom = itemPaddingBottom
                        }
                    }
                }

            }
        })

        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Reads the total offset rather than summing dy, so the value stays correct after
                // a data reset.
                scrollOffset = recyclerView.computeVerticalScrollOffset()
                if (!userVisible) return
                if (scrollOffset <= headerHeight)
                {
                    applyBarAlpha(scrollOffset.toFloat() / headerHeight)

                }
                else
                {
                    applyBlackBarStyle()

                }
            }
        })

        // viewModel observer
        viewModel.homeLiveData.observe(viewLifecycleOwner, Observer { loadState ->
            when (loadState) {
                is LoadState.Loading -> adapter.showLoading()
                is LoadState.Error -> adapter.showError()
                is LoadState.Empty -> adapter.showEmpty()
                is LoadState.ErrorMore -> {}
                is LoadState.Normal -> {
                    val apiHomeResult = loadState.data
                    com.orhanobut.logger.Logger.d("apiHomeResult.category_id = ${apiHomeResult.categoryId} | category_id = $typeId")
                    // Results whose categoryId differs from this page's typeId are ignored.
                    if (typeId == apiHomeResult.categoryId) {
                        // Sections with an empty data list are dropped before display.
                        val data = apiHomeResult.data.filter {
                            it.data.isNotEmpty()
                        }

                        // Type 7 as the first remaining section selects the tall header and white
                        // icon style; anything else, including an empty list, uses 1.
                        displayType = if (data.isNotEmpty() && data[0].type == 7) {
                            7
                        } else {
                            1
                        }

                        // 切换分类时，需要重置 标题栏/标签栏 样式
                        applyBarAlpha(0f)
                        // Must follow the displayType assignment, since the height depends on it.
                        calculateHeaderHeight()

                        // items is the same list the category observer walks, so it is refilled in
                        // place and the whole adapter refreshed.
                        items.clear()
                        items.addAll(data)
                        adapter.items = items
                        adapter.notifyDataSetChanged()
                    }

                }
            }
        })

        viewModel.categoryLiveData.observe(viewLifecycleOwner, Observer<ApiIndexCategoryChangeResult> {
            com.orhanobut.logger.Logger.d(it)
            // Every section with the matching categoryId gets the new content, and its page is
            // raised so the next click asks for the following page.
            for ((index, homeItem) in items.withIndex()) {
                if (homeItem is HomeItem) {
                    if (homeItem.categoryId == it.categoryId) {
                        homeItem.data = it.data.map { item -> item.toHomeContentItem() }
                        homeItem.page += 1

                        // Passing a payload lets the binder do a partial rebind instead of a full
                        // one.
                        adapter.notifyItemChanged(index, 1)
                    }
                }
            }
        })
    }

    /**
     * Opaque white bars and black icons for when the header has scrolled out; the dark status bar
     * font is set 300 ms later.
     */
    private fun applyBlackBarStyle() {
        if (!userVisible) return
        // Both pending tasks are cancelled first, so a burst of scroll events leaves only the last
        // request to run.
        statusBarHandler.removeCallbacks(hideStatusBarTask)
        statusBarHandler.removeCallbacks(showStatusBarTask)
        statusBarHandler.postDelayed(hideStatusBarTask, 300L)

        // statusBarView
        val statusBar = requireView().findViewById<View>(R.id.new_status_bar_view)
        statusBar.setBackground(null)
        // Blending from 0 at factor 1 gives plain white.
        statusBar.setBackgroundColor(ColorUtils.blendARGB(0, ContextCompat.getColor(requireActivity(), R.color.white), 1f))

        // titleBar
        requireView().findViewById<FrameLayout>(R.id.titleContainer).setBackgroundColor(
            ColorUtils.blendARGB(
                0,
                ContextCompat.getColor(requireContext(), R.color.white),
                1f))
        // change tabLayout color

        (activity as HomeActivity).apply {
            tabLayout.setTabStyle(TabStyle.STYLE_BLACK)
            searchIcon.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_search_black_24dp))
            categoryIcon.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_reorder_black_24dp))
        }
    }

    /**
     * Clicked views must carry their HomeItem as tag, or this throws.
     */
    private fun handleItemClick(view: View) {
        if (view.tag !is HomeItem)
            throw IllegalArgumentException("replaceClick view tag Error")
        val homeItem = view.tag as HomeItem
        com.orhanobut.logger.Logger.d("replaceClick homeItem category_id = ${homeItem.categoryId}  page = ${homeItem.page}")
        // Page 0 is treated as 1, so the first request asks for page 1.
        if (homeItem.page == 0) {
            homeItem.page = 1
        }
        viewModel.loadMenuContent(homeItem.categoryId, homeItem.page, gender)
    }

    /**
     * Alpha 0 gives transparent bars and alpha 1 gives white. Over a type 7 header the icons are
     * white and the status bar font is light, otherwise black icons and dark font.
     */
    private fun applyBarAlpha(alpha: Float) {
        if (!userVisible) return
        // 设置前面View的透明度，实现隐藏效果
        // statusBarView
        val statusBar = requireView().findViewById<View>(R.id.new_status_bar_view)
        statusBar.setBackground(null)
        statusBar.setBackgroundColor(ColorUtils.blendARGB(
            0,
            ContextCompat.getColor(requireActivity(), R.color.white),
            alpha))

        // titleBar
        requireView().findViewById<FrameLayout>(R.id.titleContainer).setBackgroundColor(
            ColorUtils.blendARGB(
                0,
                ContextCompat.getColor(requireContext(), R.color.white),
                alpha))
        // change tabLayout color
        if (displayType == 7) {
            (activity as HomeActivity).apply {
                tabLayout.setTabStyle(TabStyle.STYLE_WHITE)
                searchIcon.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_search_white_24dp))
                categoryIcon.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_reorder_white_24dp))

            }
            // As in applyBlackBarStyle, any pending font change is replaced, so only the last call
            // within 300 ms takes effect.
            statusBarHandler.removeCallbacks(hideStatusBarTask)
            statusBarHandler.removeCallbacks(showStatusBarTask)
            statusBarHandler.postDelayed(showStatusBarTask, 300L)
        } else {
            (activity as HomeActivity).apply {
                tabLayout.setTabStyle(TabStyle.STYLE_BLACK)
                searchIcon.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_search_black_24dp))
                categoryIcon.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_reorder_black_24dp))
            }
            statusBarHandler.removeCallbacks(hideStatusBarTask)
            statusBarHandler.removeCallbacks(showStatusBarTask)
            statusBarHandler.postDelayed(hideStatusBarTask, 300L)
        }
    }

    /**
     * Lazy because resources need an attached fragment; first read by the item decoration.
     */
    private val itemPadding: Int by lazy {
        resources.getDimension(R.dimen.home_category_padding_left_right).toInt()
    }
    private val itemPaddingBottom: Int by lazy {
        resources.getDimension(R.dimen.home_category_padding_bottom).toInt()
    }

    /**
     * Also used as the adapter's error retry action.
     */
    private fun loadCategoryPage() {
        viewModel.loadHomeContent(typeId, gender)
    }

    /**
     * Gender is read first because setupViews' binders and loadCategoryPage both use it; observers
     * are registered before the first request.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        gender = PrefsHelper.getUserGender(context)
        setupViews()
        loadCategoryPage()
        setupHeader()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            typeId = it.getInt(TYPE_ID)
        }
    }

    /**
     * The view model is scoped to this fragment; the factory is only used when none exists yet, so
     * a later repository is ignored.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_new_home, container, false)
        // 初始化
        val apiService = ApiService.create()
        val repository = HomeRepository(apiService)
        val homeViewModel = ViewModelProvider(this, HomeViewModel.viewModelFactory(repository))
            .get(HomeViewModel::class.java)
        viewModel = homeViewModel
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // status
        AppUtils.setStatusBarPlaceholderHeight(activity, requireView().findViewById<View>(R.id.new_status_bar_view))
    }

    companion object {
        const val TYPE_ID = "type_id"
        /**
         * The only shown way typeId reaches onCreate.
         */
        fun newInstance(typeId: Int) = NewHomeFragment().apply {
            arguments = Bundle().apply {
                putInt(TYPE_ID, typeId)
            }
        }
    }

    /**
     * Shows loading, error and empty states; on error, retry reloads the page.
     */
    private val adapter = CommonStateAdapter(errorCallback = { loadCategoryPage() })

    /**
     * 1 or 2, as set by the interest dialog; 1 until onActivityCreated reads the stored value.
     */
    private var gender = 1
    private val items = ArrayList<Any>()

    /**
     * 7 when the first section is type 7, else 1; set on each Normal result.
     */
    private var displayType = 1

    private fun setupHeader() {

    }


    /**
     * Main looper so the delayed tasks can touch views.
     */
    private val statusBarHandler = Handler(Looper.getMainLooper())

    /**
     * Sets dark status bar font without fitting system windows; skipped once detached, since
     * requireActivity would throw.
     */
    private val hideStatusBarTask = Runnable {
        if (activity != null)
            com.gyf.immersionbar.ImmersionBar.with(requireActivity()).apply {
                fitsSystemWindows(false)
                statusBarDarkFont(true)
            }.init()
    }

    /**
     * Light status bar font for the white-icon header style; skipped once detached.
     */
    private val showStatusBarTask = Runnable {
        if (activity != null)
            com.gyf.immersionbar.ImmersionBar.with(requireActivity()).apply {
                statusBarDarkFont(false)
            }.init()
    }
}
