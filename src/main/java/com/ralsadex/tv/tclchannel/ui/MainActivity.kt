/*
 * Hosts a navigation menu fragment in one frame and a swappable content fragment in another, and
 * routes focus, key events, back presses and incoming intents between them. The menu reports
 * selections through switchFragment and open/close through navMenuToggle and onStateChanged. The
 * activity then moves focus between the two frames and starts or pauses the content fragment's
 * countdown. getTabFromString and newInstanceFragment turn deep-link path segments and extras into
 * the arguments of the home container, both at creation and when a new intent arrives. Back
 * presses that nothing else consumes lead to an exit-retention dialog, whose data is prefetched in
 * onCreate and cached in exitRetentionResponse.
 */
package com.ralsadex.tv.tclchannel.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.PersistableBundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import timber.log.Timber
import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.FlavorConstants
import com.ralsadex.tv.tclchannel.IdeoApp
import com.ralsadex.tv.tclchannel.Utils
import com.ralsadex.tv.tclchannel.network.apiservice.NetworkUtils
import com.ralsadex.tv.tclchannel.network.apiservice.TCLChannelApiService
import com.ralsadex.tv.tclchannel.player.ConfigManger
import com.ralsadex.tv.tclchannel.player.PlayerManager
import com.ralsadex.tv.tclchannel.profile.DeviceProfile
import com.ralsadex.tv.tclchannel.ui.account.UserFragment
import com.ralsadex.tv.tclchannel.ui.callback.FragmentChangeListener
import com.ralsadex.tv.tclchannel.ui.callback.NavigationMenuCallback
import com.ralsadex.tv.tclchannel.ui.callback.NavigationStateListener
import com.ralsadex.tv.tclchannel.ui.components.NavigationMenu
import com.ralsadex.tv.tclchannel.ui.components.TalkBackManager
import com.ralsadex.tv.tclchannel.ui.exitretention.ExitRetention
import com.ralsadex.tv.tclchannel.ui.exitretention.ExitRetentionDialog
import com.ralsadex.tv.tclchannel.ui.favorite.FavoriteFragment
import com.ralsadex.tv.tclchannel.ui.foryou.home.HomeFragment
import com.ralsadex.tv.tclchannel.ui.live.LiteContainerMainFragment
import com.ralsadex.tv.tclchannel.ui.live.LiveNewFragment
import com.ralsadex.tv.tclchannel.ui.policy.PolicyFragment
import com.ralsadex.tv.tclchannel.ui.search.SearchFragment
import com.ralsadex.tv.tclchannel.ui.tab.BaseContainerFragment
import com.ralsadex.tv.tclchannel.ui.tab.TabContainerFragment
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers

/**
 * Receives callbacks from both hosted fragments: the NavigationMenu drives menu state and fragment
 * switching, and the content fragment asks for the menu to open or close. onAttachFragment wires
 * these callbacks to the fragments.
 */
class MainActivity : PlayableActivity(), NavigationStateListener, FragmentChangeListener,
    NavigationMenuCallback, ExitRetentionDialog.IExitRetentionListener {

    /**
     * Frame holding the NavigationMenu; whether it has focus decides how back presses are handled.
     */
    private lateinit var nav_fragment: FrameLayout
    private lateinit var main_FL: FrameLayout
    /**
     * Menu key of the content now shown, one of "Home", "favorite", "Settings", "search" or
     * "User". switchFragment compares against it to avoid rebuilding the fragment that is already
     * current.
     */
    private var currentSelectedFragment: String = "Home"

    private lateinit var navMenuFragment: NavigationMenu
    /**
     * The content fragment currently in main_FL. Key events, countdown control and menu-return
     * calls all go to it, so every swap must reassign it.
     */
    private lateinit var tabFragment: MenuLaunchableFragment
    private var fragmentIndex: Int = 0
    /**
     * Reassigned to tabFragment after every swap, so back presses not taken by the menu are
     * offered to the content fragment now shown.
     */
    private var onBackListeners: IOnBackMenuListener? = null

    /**
     * Remembers whether the latest retention request must show a dialog; the exception handler
     * reads it because it only receives the failure.
     */
    private var needShowDialog = false

    /**
     * Request code compared in onActivityResult, where a match is only logged.
     */
    private val REQUEST_PLAYING = 111

    /**
     * For accessibility, when TalkBack moves the accessibility focus,
     * reset the countdown of HomeFragment and LiveNewFragment.
     */
    private val focusResetAccessibilityDelegate = object : View.AccessibilityDelegate() {
        // The delegate is set on both frames, so accessibility events from any descendant pass
        // through here. Only accessibility-focus events reset a countdown; every event is still
        // forwarded through super so normal delivery continues.
        override fun onRequestSendAccessibilityEvent(
            host: ViewGroup,
            child: View,
            event: AccessibilityEvent
        ): Boolean {
            if (event.eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                // TalkBackManager chooses which fragment to reset; a null manager, a null fragment
                // or any other fragment type leaves every countdown alone.
                val fragment = TalkBackManager.getTalkBackManager()?.resetCountFragment
                if (fragment is HomeFragment) {
                    fragment.resetCountDown()
                } else if (fragment is LiveNewFragment) {
                    fragment.resetCountDown()
                }
            }
            return super.onRequestSendAccessibilityEvent(host, child, event)
        }
    }

    /**
     * Replaces whatever occupies the given container. commit() only schedules the transaction, so
     * the new fragment is not attached when this returns.
     */
    private fun fragmentReplacer(tag: Int, tabFragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(tag, tabFragment)
        transaction.commit();
    }

    /**
     * Marks Home as selected and favorite as unselected in the menu views, leaves lastSelectedMenu
     * at "Home", then switches to Home without extra arguments.
     */
    fun enterMoviesFromFavorite() {
        navMenuFragment.lastSelectedMenu = "favorite"
        // set next menu as Home
        for (menu in navMenuFragment.menuList) {
            if (menu.title == "Home") {
                // set next menu as Home
                menu.icon.isSelected = true
                menu.textView.isSelected = true
            } else if (menu.title == "favorite") {
                menu.icon.isSelected = false
                menu.textView.isSelected = false
            }
        }
        navMenuFragment.lastSelectedMenu = "Home"
        switchFragment("Home")
    }

    fun isMenuHasFocus() = nav_fragment.hasFocus()


    /**
     * open nav | close nav
     */
    override fun navMenuToggle(open: Boolean, fragmentIndex: Int) {
        if (fragmentIndex == 10) {
            navMenuFragment.lastSelectedMenu = "User"
        } else if (fragmentIndex == 30) {
            navMenuFragment.lastSelectedMenu = "favorite"
        } else if(fragmentIndex == 40){
            navMenuFragment.lastSelectedMenu = "search"
        } else if(fragmentIndex == 50){
            navMenuFragment.lastSelectedMenu = "Settings"
        }
        if (open) {
            // cancel count down
            tabFragment.cancelCountDown()
            Timber.i("cancel countdown ${tabFragment.javaClass.simpleName} ")
            // For a non-negative index the field ends up holding the integer stored under
            // key_fragment_index, not the argument; onStop writes 0 under that key.
            if (fragmentIndex >= 0) {
                this.fragmentIndex = fragmentIndex
                this.fragmentIndex = IdeoApp.getIntData("key_fragment_index")
            }
            main_FL.clearFocus()
            nav_fragment.requestFocus()
            navMenuFragment.openNav()
        } else {
            // reset countdown
            Timber.i("resetCountDown ")
            tabFragment.resetCountDown()
            nav_fragment.clearFocus()
            main_FL.requestFocus()
            navMenuFragment.closeNav()
        }
    }

    companion object {
        val TAG = "MainActivity"

        /**
         * Builds container arguments with the tab position under "param1". A null or empty list,
         * or three or more segments, gives position 0. One segment is resolved against the cached
         * configuration. For two segments, ["live","abc"] gives position 0 and makes "abc" the
         * param2 value in place of the passed one. ["vod","x"] leaves position at 0 and keeps the
         * passed param2.
         */
        fun getTabFromString(
            ctx: Context,
            parameters: List<String>?,
            bundle: Bundle? = null,
            param2: String? = null,
            chlUiId: String? = null
        ): Bundle {
            var start: String? = param2
            var position = 0
            if (!parameters.isNullOrEmpty()) {
                if (parameters.size == 1) {
                    position = Utils.getChangeFromConfiguration(
                        ctx,
                        parameters,
                        ConfigManger.getConfigManger()?.cachedConfiguration
                    )
                    Timber.i("getTabFromString ->${position} ");
                } else if (parameters.size == 2) {
                    val vodPosition = when (parameters.first()) {
                        "vod" -> 1
                        "live" -> 0
                        else -> 0
                    }
                    if (vodPosition == 0) {
                        start = parameters.last()
                        position = vodPosition
                    }
                }
            }

            // A passed bundle is filled in place, so the caller's bundle gains these keys and
            // earlier values under them are overwritten.
            var args = bundle
            if (args == null) {
                args = Bundle()
            }

            args.putInt("param1", position)

            // param2 and chl_ui_id are written only when non-null, so values already in a reused
            // bundle survive when none are given.
            if (start != null) {
                args.putString("param2", start)
            }
            if (chlUiId != null) {
                args.putString("chl_ui_id", chlUiId)
            }
            return args
        }

        /**
         * The build flavor picks the container type. Arguments are attached before the fragment is
         * added, which is when Fragment allows setting them.
         */
        fun newInstanceFragment(args: Bundle?): BaseContainerFragment {
            val tabContainer: BaseContainerFragment
            if (FlavorConstants.IS_LITE) {
                tabContainer = LiteContainerMainFragment()
            } else {
                tabContainer = TabContainerFragment()
            }
            tabContainer.arguments = args
            return tabContainer
        }
    }


    /**
     * With a cached response and a request to show, the dialog opens at once. In every other case,
     * including the prefetch from onCreate, the data is fetched again on the IO dispatcher with a
     * blocking execute call. The result, even null, replaces the cache, and the dialog is shown on
     * the UI thread only if requested. Failures go to retentionCoroutineExceptionHandler.
     */
    private fun getExitRetentionData(showRetentionDialog: Boolean) {
        needShowDialog = showRetentionDialog
        if (exitRetentionResponse != null && showRetentionDialog) {
            Timber.tag(TAG).i("getExitRetentionData: previous set data success")
            showExitRetentionDialog(exitRetentionResponse)
        } else {
            CoroutineScope(Dispatchers.IO + retentionCoroutineExceptionHandler).launch {
                val retention = tclApiService.getExitRetention().execute().body() as ExitRetention?
                exitRetentionResponse = retention

                if (showRetentionDialog) {
                    runOnUiThread {
                        if (retention != null) {
                            showExitRetentionDialog(retention)
                        } else {
                            showExitRetentionDialog(null)
                        }
                    }

                }
            }
        }
    }

    // Retention dialog
    private var exitRetentionResponse: ExitRetention? = null

    /**
     * When the request throws, falls back on the UI thread to a dialog with no data if one was
     * asked for, so a back press still gets an answer.
     */
    private val retentionCoroutineExceptionHandler: CoroutineExceptionHandler =
        object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                runOnUiThread {
                    if (needShowDialog)
                        showExitRetentionDialog(null)
                    Timber.tag(TAG).e("load_retention_content_fail： %s", exception.message)
                }
            }
        }


    private val tclApiService: TCLChannelApiService by lazy { NetworkUtils.tclChannelApiService }

    /**
     * Builds a new dialog on each call. It is shown only when Utils.isFastDoubleClick() returns
     * true. Showing it cancels the content countdown, and onExitRetentionCancel restarts it.
     */
    private fun showExitRetentionDialog(retentionFragment: ExitRetention?) {
        val exitRetentionDialog = ExitRetentionDialog(this, tabFragment)
        if (exitRetentionDialog.isAdded || !Utils.isFastDoubleClick()) {
            return
        }
        exitRetentionDialog.setData(retentionFragment)
        exitRetentionDialog.show(supportFragmentManager, "exitRetentionDialog")
        Timber.i("show  exit dialog ")
        tabFragment.cancelCountDown()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_PLAYING) {
            Timber.i("$resultCode ${data?.extras?.getBoolean("key_playing_progress")}")
        }
    }

    /**
     * Runs for every attached fragment, including those restored after recreation, so callbacks
     * are rewired without being set at creation time.
     */
    override fun onAttachFragment(fragment: Fragment) {
        if (fragment is MenuLaunchableFragment) {
            fragment.setNavigationMenuCallback(this)
        } else if (fragment is NavigationMenu) {
            fragment.setFragmentChangeListener(this)
            fragment.setNavigationStateListener(this)
        }
    }

    /**
     * Order matters: a focused menu closes first, then the content fragment may consume the press,
     * and only then does the back stack decide. With two or fewer entries the exit-retention
     * dialog is requested instead of popping.
     */
    override fun onBackPressed() {
        if (nav_fragment.hasFocus()) {
            Timber.d("main.nav take cost back-press.");
            tabFragment.backFromMenu(true)
            navMenuFragment.closeNav()
        } else if (onBackListeners?.onBack() == true) {
            Timber.d("fragment. take cost back-press.");
        } else {
            val count = supportFragmentManager.backStackEntryCount
            if (count <= 2) {
                getExitRetentionData(true)
                return
            }
            supportFragmentManager.popBackStack()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        nav_fragment = findViewById<FrameLayout>(R.id.nav_fragment)
        main_FL = findViewById<FrameLayout>(R.id.main_FL)
        val starting = intent.data?.pathSegments
        Timber.e("startTab = $starting");


        // After recreation the FragmentManager has already restored both fragments, so they are
        // looked up by container id rather than created again.
        if (savedInstanceState != null) {
            Timber.d("main   savedInstanceState != null");
            navMenuFragment = supportFragmentManager.findFragmentById(nav_fragment.id) as NavigationMenu
            tabFragment =
                supportFragmentManager.findFragmentById(main_FL.id) as MenuLaunchableFragment
            // Restored container arguments are rebuilt from the current intent's path only; no
            // param2 or chl_ui_id is passed here.
            if (tabFragment is TabContainerFragment || tabFragment is LiteContainerMainFragment) {
                val args = getTabFromString(this, starting)
                tabFragment.arguments = args
            }
            currentSelectedFragment = navMenuFragment.lastSelectedMenu
            Timber.e("set tab fragment ${tabFragment::class.simpleName} " + "currentSelectedFragment: $currentSelectedFragment")
        } else {
            navMenuFragment = NavigationMenu()
            // add nav menu fragment
            var currentTab = intent?.getStringExtra("param2")
            // An intent carrying param2 opens straight into Home with the menu closed, so the
            // requested tab is not covered by the menu.
            if (currentTab != null) {
                // switch to home ,  tab fragment is createed.
                navMenuFragment.lastSelectedMenu = "Home"
                currentSelectedFragment = navMenuFragment.lastSelectedMenu
                // no need show nav menu
                navMenuFragment.closeNav()
            }
            fragmentReplacer(nav_fragment.id, navMenuFragment)
            val args = getTabFromString(
                this, starting, null, currentTab,
                intent?.getStringExtra("chl_ui_id")
            )
            tabFragment = newInstanceFragment(args)
            Timber.i("oncrate  tagfragment: ${tabFragment.javaClass.simpleName}");
            fragmentReplacer(main_FL.id, tabFragment)
            Timber.tag(TAG).i(
                "set tab fragmetn arguments. argBundleId=${currentTab}"
            );
        }

        // pre-init player model
        PlayerManager.getInstance()
        onBackListeners = tabFragment;

        // Prefetch without showing, so a later back press can reuse the cached response.
        getExitRetentionData(showRetentionDialog = false)

        // Delegates are attached only if TalkBack is on when the activity is created.
        if (TalkBackManager.isTalkBackEnabled(applicationContext)) {
            nav_fragment.setAccessibilityDelegate(focusResetAccessibilityDelegate)
            main_FL.setAccessibilityDelegate(focusResetAccessibilityDelegate)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        PlayerManager.getInstance().releasePlayer()
    }

    override fun onExitRetentionCancel() {
        Timber.i("onExitRetentionCancel")
        tabFragment.resetCountDown()
    }


    /**
     * Favorite and search fragments get their own onKeyDown first. If that returns false, the
     * generic tabFragment.onKeyDown is still tried before the activity default.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (tabFragment is FavoriteFragment) {
            if ((tabFragment as FavoriteFragment).onKeyDown(keyCode, event)) {
                return true
            }
        } else if (tabFragment is SearchFragment) {
            if ((tabFragment as SearchFragment).onKeyDown(keyCode, event)) {
                return true
            }
        }
        if (tabFragment.onKeyDown(keyCode, event)) {
            return true
        }

        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {

        if (tabFragment.onKeyUp(keyCode, event)) {
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Handles intents delivered to the running activity. setIntent(null) makes later getIntent
     * calls return null, so the same extras are not handled twice.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Timber.i("onNewIntent -> in,  ${tabFragment.javaClass.simpleName}, "
                + "currentSelectedFragment:$currentSelectedFragment, last:${navMenuFragment.lastSelectedMenu}");
        val starting = intent?.data?.pathSegments
        val param2 = intent?.getStringExtra("param2")
        val chlUiId = intent?.getStringExtra("chl_ui_id")
        var intExtra: String? = intent?.getStringExtra("key_account")
        Timber.tag(TAG).i(
            "onNewIntent -> $starting ,argBundleId=${param2}" +
                    ",intExtra=${intExtra}"
        );
        setIntent(null)

        // A tab container already shown selects the tab in place. Any other content switches to
        // Home with the new arguments. If currentSelectedFragment is already "Home" in that case,
        // switchFragment only calls backFromMenu(true) and the arguments are not applied.
        if (param2 != null && param2.isNotEmpty()) {
            val args = getTabFromString(this, starting, null, param2, chlUiId)
            val current = tabFragment
            if (current is TabContainerFragment) {
                current.selectTab(args)
            } else if(current is LiteContainerMainFragment){
                current.selectTab(args)
            }else {
                switchFragment("Home", args)
                navMenuFragment.changeSelectedMenu("Home")
                Timber.i("onNewIntent -> done,  ${tabFragment.javaClass.simpleName}, currentSelectedFragment:$currentSelectedFragment, last:${navMenuFragment.lastSelectedMenu}");
            }
        } else if (intExtra != null && intExtra.isNotEmpty()) {
            fragmentReplacerUser(intExtra);
        }

        // Rebuilds the menu after a mode switch request or while kids mode is on.
        if (intent?.getStringExtra("switchMode") == "switch" || DeviceProfile.kidsMode) {
            navMenuFragment.refreshMenu()
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        TalkBackManager.resetTalkBackStatus()
    }



    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        super.onSaveInstanceState(outState, outPersistentState)
    }

    /**
     * When the menu collapses, focus leaves the menu frame, and the four listed screens are told
     * to take focus back. "User" is not in the list, so UserFragment gets no backFromMenu call
     * here.
     */
    override fun onStateChanged(expanded: Boolean, menuName: String?) {
        if (!expanded) {
            val fragment = findViewById<View>(R.id.nav_fragment)
            fragment.clearFocus()
            when (currentSelectedFragment) {
                "search","Home","favorite","Settings" -> {
                    tabFragment.backFromMenu(false)
                }
            }
        }
    }

    override fun onStop() {

        Timber.tag("ActivityLifecycleCallbacks")
            .i("Log in MainActivity -> on Stop  ${nav_fragment.hasFocus()}  ${isMenuHasFocus()}");
        super.onStop()
        // Resets the index that navMenuToggle reads, so a later open starts from 0.
        IdeoApp.writeInt("key_fragment_index", 0);
    }

    /**
     * Each branch removes the old fragment in one commit and adds the new one with a second
     * replace, then repoints onBackListeners and currentSelectedFragment. Only Home passes param2
     * on; favorite and search get an empty Bundle. Reselecting Home calls backFromMenu(true) and
     * reselecting favorite calls backFromMenu(false). Reselecting the others, or an unknown name,
     * does nothing.
     */
    override fun switchFragment(menuItem: String, param2: Bundle?) {
        when (menuItem) {
            "Home" -> {
                if (currentSelectedFragment != "Home") {
                    val transaction = supportFragmentManager.beginTransaction()
                    transaction.remove(tabFragment);
                    transaction.commit();
                    Timber.tag("HOMELIFE").i(" before new, remove old. tab.");
                    val newContainer =
                        newInstanceFragment(param2)
                    tabFragment = newContainer;
                    Timber.i("oncrate  tagfragment: ${tabFragment.javaClass.simpleName}");
                    fragmentReplacer(main_FL.id, tabFragment)
                    onBackListeners = tabFragment;
                    currentSelectedFragment = "Home"
                } else {
                    tabFragment.backFromMenu(true);
                }
            }

            "favorite" -> {
                if (currentSelectedFragment != "favorite") {
                    val transaction = supportFragmentManager.beginTransaction()
                    transaction.remove(tabFragment);
                    transaction.commit();
                    tabFragment = FavoriteFragment();
                    val args = Bundle()
                    tabFragment.arguments = args;
                    fragmentReplacer(main_FL.id, tabFragment)
                    onBackListeners = tabFragment;
                    currentSelectedFragment = "favorite"
                } else {
                    tabFragment.backFromMenu(false);
                }
            }

            "Settings" -> {
                if (currentSelectedFragment != "Settings") {
                    val transaction = supportFragmentManager.beginTransaction()
                    transaction.remove(tabFragment);
                    transaction.commit();
                    tabFragment = PolicyFragment();
                    fragmentReplacer(main_FL.id, tabFragment)
                    onBackListeners = tabFragment;
                    currentSelectedFragment = "Settings"
                }
            }

            "search" -> {
                if (currentSelectedFragment != "search") {
                    val transaction = supportFragmentManager.beginTransaction()
                    transaction.remove(tabFragment);
                    transaction.commit();
                    tabFragment = SearchFragment()
                    val args = Bundle()
                    tabFragment.arguments = args;
                    fragmentReplacer(main_FL.id, tabFragment)
                    onBackListeners = tabFragment;
                    currentSelectedFragment = "search"
                }
            }

            "User" -> {
                if (currentSelectedFragment != "User") {
                    val transaction = supportFragmentManager.beginTransaction()
                    transaction.remove(tabFragment);
                    transaction.commit();
                    tabFragment = UserFragment();
                    fragmentReplacer(main_FL.id, tabFragment)
                    onBackListeners = tabFragment;
                    currentSelectedFragment = "User"
                }
            }
        }
    }

    /**
     * Always rebuilds UserFragment, even if it is already shown. Only the exact string "true" adds
     * key_kid "1"; any other value leaves the fragment without arguments.
     */
    private fun fragmentReplacerUser(eventType: String) {
        val bundle1 = Bundle()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.remove(tabFragment);
        transaction.commit();
        tabFragment = UserFragment()
        if (eventType == "true") {
            bundle1.putString("key_kid", "1")
            tabFragment.arguments = bundle1
        }
        fragmentReplacer(main_FL.id, tabFragment)
        onBackListeners = tabFragment;
        currentSelectedFragment = "User"
    }
}
