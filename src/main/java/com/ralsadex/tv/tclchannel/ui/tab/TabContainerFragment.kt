/*
 * Shows a two-page pager of tab fragments under a tab strip and passes keys, back presses and
 * focus requests on to the page in front. onCreate takes the start tab from the "param1" argument
 * or saved state and builds the adapter. onViewCreated then calls reload, which creates both
 * pages, hands the launch arguments to the start page and ties the strip to the pager.
 * fragmentList and currentPage, read by every key and back handler, stay empty and -1 until reload
 * runs; selectTab later switches tab and forwards ids to that page.
 */
package com.ralsadex.tv.tclchannel.ui.tab

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.leanback.tab.LeanbackViewPager
import androidx.viewpager.widget.ViewPager

import timber.log.Timber

import com.google.android.material.tabs.TabLayout
import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.player.PlayerManager
import com.ralsadex.tv.tclchannel.profile.DeviceProfile

/**
 * Hosts the top tab layout and the pager of tab fragments.
 */
class TabContainerFragment : BaseContainerFragment(), ViewPager.OnPageChangeListener {
    /**
     * Pages in adapter order, appended only by reload: index 0 gets the live TV icon, index 1 the
     * VIP icon.
     */
    private val fragmentList = java.util.ArrayList<AbstractTabFragment>()
    /**
     * Requested tab, from the "param1" argument, saved state or selectTab; it is saved back under
     * "param1".
     */
    private var tabIndex =0
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: LeanbackViewPager
    private lateinit var adapter: PagerAdapter
    /**
     * -1 until reload runs; fragmentListReady and onBack treat a negative value as not ready.
     */
    private var currentPage = -1
    private var context: Context? = null
    private var root: View? = null
    private var DBG =false
    private val TAG = "TABLIFE"

    init {
        Timber.d("TabContainerFragment -> :${hashCode()}")
    }


    /**
     * The adapter returns the page it already holds for idx or makes a new one, and each page gets
     * this container as its sideMenu.
     */
    private fun getAdapterFragment(idx: Int): AbstractTabFragment {
        val fm = adapter.instantiateItem(viewPager, idx) as AbstractTabFragment
        fm.sideMenu = this
        return fm
    }


    /**
     * The context parameter is this fragment itself; called from onViewCreated, it expects
     * onCreate to have built the adapter and set tabIndex.
     */
    private fun reload(
        context: TabContainerFragment,
        view: View
    ) {
        context.tabLayout = view.findViewById<View>(R.id.tab_layout) as TabLayout
        context.tabLayout.isFocusable = true
        context.tabLayout.addOnTabSelectedListener(object :
            TabLayout.BaseOnTabSelectedListener<TabLayout.Tab> {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                Timber.i("onTabSelected ${tab?.text}   ")
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                Timber.i("onTabUnselected ${tab?.text} ")
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
                Timber.i("onTabReselected ${tab?.text} ")
            }


        })

        context.viewPager = view.findViewById<View>(R.id.pager) as LeanbackViewPager
        context.viewPager.addOnPageChangeListener(context)
        context.fragmentList.add(context.getAdapterFragment(0))
        context.fragmentList.add(context.getAdapterFragment(1))

        // tabIndex indexes the two-entry list directly here, so it must be 0 or 1; only selectTab
        // clamps it.
        context.currentPage = context.tabIndex

        val frag = context.fragmentList[context.currentPage]
        val arg  = context.arguments
        // The start page gets a fresh bundle with "param2" (empty if absent) and "chl_ui_id" (only
        // if present); the three launch keys are then removed from this fragment's arguments, so a
        // later reload finds nothing to pass on.
        if(arg != null) {
            val bid  = arg.getString("param2","")
            val chlUiId = arg.getString("chl_ui_id")

            val ss = Bundle()
            ss.putString("param2",bid)
            chlUiId?.let {
                ss.putString("chl_ui_id", it)
            }
            arg.remove("param1")
            arg.remove("param2")
            arg.remove("chl_ui_id")
            frag.arguments =ss
            Timber.i("reload -> arguments.bundle:: $bid, selectFragment:${frag.toString()}")
        }
        // Commit the pages now, so that the pager finds them instead of making a second pair.
        context.adapter.finishUpdate(context.viewPager)

        // setupWithViewPager builds the tabs from the adapter, so icons and selection are set only
        // after it.
        context.viewPager.adapter =context.adapter
        context.tabLayout.setupWithViewPager(context.viewPager)
        context.setupTabIcons(context.tabLayout)//set tab icon
        context.selectTablayoutItem(context.tabIndex)

    }

    private fun setupTabIcons(tabLayout: TabLayout ) {
        val tab2 =tabLayout.getTabAt(1)
        tab2?.setIcon(R.drawable.svg_icon_vip)

        val tab1 =tabLayout.getTabAt(0)
        tab1?.setIcon(R.drawable.svg_icon_live_tv)
    }

    private fun selectTablayoutItem(n: Int) {
        tabLayout.getTabAt(n)?.select()
    }

    /**
     * Ignored until reload fills the list. "param1" is clamped to 0..1, so 5 or -1 gives tab 0;
     * that page gets "param2" and "chl_ui_id", null when absent. Removing "param1" and "param2"
     * afterwards means reusing the same bundle selects tab 0 with a null bundle id.
     */
    fun selectTab( b: Bundle) {
        if( fragmentList.isEmpty()){
            Timber.e("selectTab: fragment not ready")
            return
        }
        val idx  = b.getInt("param1", 0)
        tabIndex =idx
        val bid = b.getString("param2")

        Timber.i("select tab, isResumed:${isResumed},args:   ${idx} , bid: ${bid}")
        tabIndex = if ( idx>=0 && idx<2) idx else 0
        val fg: AbstractTabFragment =fragmentList[tabIndex]
        fg.switchToProgramWithBundleId(bid, b.getString("chl_ui_id"))
        selectTablayoutItem(tabIndex)
        b.remove("param2")
        b.remove("param1")
    }

    /**
     * The saved-state "param1" is read after the argument, so on recreation it wins; adapter state
     * comes from the "tplus_tabcontainers" key onSaveInstanceState writes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context = requireContext()
        if (arguments != null) {
            tabIndex = requireArguments().getInt("param1",0)
            Timber.d("oncrate -> arguments: ${tabIndex}")
        }

        Timber.i("onCreate -> ${arguments==null} , ${tabIndex}  ")

        adapter = PagerAdapter(childFragmentManager, this)

        if (savedInstanceState != null) {
            adapter.restoreState(
                savedInstanceState.getBundle("tplus_tabcontainers"),
                ClassLoader.getSystemClassLoader()
            )
            tabIndex = savedInstanceState.getInt("param1",0)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater!!.inflate(R.layout.fragment_tab_layout, container, false)

        // In kids mode both the kids-mode corner and the logo separator show; otherwise both are
        // gone.
        view.findViewById<View>(R.id.logo_sep_left_corner_main).also {
            if (DeviceProfile.getKidsMode()) {
                view.findViewById<View>(R.id.kidsmode_left_corner_main).visibility = View.VISIBLE
                it.visibility = View.VISIBLE
            } else {
                view.findViewById<View>(R.id.kidsmode_left_corner_main).visibility = View.GONE
                it.visibility = View.GONE
            }
        }
        initCurrentTimeUpdater(view)
        if (DBG) {
            Timber.i("$TAG onCreateView  ${hashCode()}")
        }

        return view
    }

    /**
     * False before setup, with an empty list, or while the tab strip has focus, so keys are then
     * not forwarded to a page.
     */
    private fun fragmentListReady(): Boolean {
        if (currentPage < 0) {
            return false
        }
        if (tabLayout.hasFocus()) {
            return false
        }
        if (fragmentList.isEmpty()) {
            Timber.e("onKeyDown: fragment not ready")
            return false
        }
        Timber.tag("fragment list is ready intercept key")
        return true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        Timber.e(" onKeyDown #${hashCode()}   $keyCode  ${tabLayout.hasFocus()} ")
        // A left press on the first tab is consumed, so focus cannot leave the strip leftwards;
        // the cast expects tab_layout to be a MyTablayout.
        if (tabLayout.hasFocus()  && keyCode == KeyEvent.KEYCODE_DPAD_LEFT  ) {
            if( (tabLayout as MyTablayout).isFocusTab(0)){
                // not allow left key
                return true
            }
        }

        // Otherwise the page in front handles the key; false means not handled.
        if ( fragmentListReady()) {
            return fragmentList[currentPage].onKeyDown(keyCode, event)
        }
        return false
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if ( fragmentListReady())
            return fragmentList[currentPage].onKeyUp(keyCode, event)
        return false
    }

    override fun backFromMenu(from: Boolean) {
        if (fragmentList.isEmpty()) {
            Timber.e("backFromMenu: fragment not ready")
            return
        }
        // Picks the page by the pager's current item, not currentPage, before restoring its focus.
        fragmentList[viewPager.currentItem].restoreFocus(from)
    }

    override fun cancelCountDown() {}
    override fun focusOnTopTableMenu() {
        tabLayout.requestFocus()
    }

    override fun getCurrentFragment(): AbstractTabFragment? {
        // Null before reload sets currentPage, or when it is past the end of the list.
        return if (  currentPage>=0 && fragmentList.size > currentPage) fragmentList[currentPage] else null
    }

    fun getPageFragmentName(): String {
        return fragmentList[currentPage].javaClass.simpleName
    }

    override fun goToMenu(golasttab: Int) {
        super.navigationMenuCallback.navMenuToggle(true, golasttab)
    }

    override fun isFocusOnTopTableMenu(): Boolean {
        return tabLayout.hasFocus()
    }

    override fun resetCountDown() {}

    /**
     * Leaves the back press unhandled in the same cases fragmentListReady rejects; otherwise the
     * base class handles it.
     */
    override fun onBack(): Boolean {
        Timber.e("onBack #${hashCode()}")
        if (currentPage < 0) {
            return false
        }
        if (tabLayout.hasFocus()) {
            return false
        }
        if (fragmentList.isEmpty()) {
            Timber.e("onBack: fragment not ready")
            return false
        }

        return super.onBack()
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}


    override fun onPageSelected(position: Int) {
        // After reload this is the only place currentPage follows the pager; each page is told
        // whether it is now the visible one.
        fragmentList.forEachIndexed { index, baseFagment ->
           val nb =( baseFagment as AbstractTabFragment)
            if( index == position) {
                currentPage =index
                nb.onTabFragmentVisibilityChanged(true)
            }
            else
                baseFagment.onTabFragmentVisibilityChanged(false)
        }
    }




    override fun onPageScrollStateChanged(state: Int) {}
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        root = view

        reload( this, view)
        Timber.e("onViewCreated #${hashCode()}")
    }

    override fun onDestroy() {
        super.onDestroy()
        Timber.e("On Destroy #${hashCode()}")
        if (DBG) {
            Timber.i("$TAG onDestroy  ${hashCode()}")
        }

        // The shared player is released first; each page is then removed from the child manager
        // unless its state is saved, since a commit after that throws.
        PlayerManager.getInstance().releasePlayer()

        fragmentList.forEach {baseFragment ->
            if (!baseFragment.isStateSaved) {
                val fm = childFragmentManager
                if (fm != null && !fm.isDestroyed()) {
                    fm.beginTransaction().remove(baseFragment).commit()
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        if (DBG) {
            Timber.i("$TAG onStop  ${hashCode()}")
        }
    }

    override fun onPause() {
        super.onPause()
        if (DBG) {
            Timber.i("$TAG onPause  ${hashCode()}")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (DBG) {
            Timber.i("$TAG onDestroyView  ${hashCode()}")
        }
    }

    override fun onDetach() {
        super.onDetach()
        if (DBG) {
            Timber.i("$TAG onDetach  ${hashCode()}")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Written under the keys onCreate reads back: adapter state and the selected tab.
        outState.putParcelable("tplus_tabcontainers", adapter.saveState())

        outState.putInt("param1",tabIndex)  // keep select tab
    }

    companion object
}
