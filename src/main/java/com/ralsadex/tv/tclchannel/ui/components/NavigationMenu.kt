/*
 * Builds a collapsible side navigation menu for a TV screen. Each entry's icon button, label and
 * row layout are grouped into a SideMenu record, and refreshMenu collects the offered entries in
 * menuList. openNav shows the labels and highlights the entry named by lastSelectedMenu, while
 * closeNav hides them and keeps only that entry marked. Enter or DPAD_CENTER on an icon records
 * its title, asks the FragmentChangeListener to switch screens and collapses the menu. With
 * TalkBack on, expanding is skipped and clicks reach the listener through an accessibility
 * delegate instead.
 */
package com.ralsadex.tv.tclchannel.ui.components

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.graphics.Typeface
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.FlavorConstants
import com.ralsadex.tv.tclchannel.profile.DeviceProfile
import com.ralsadex.tv.tclchannel.ui.callback.FragmentChangeListener
import com.ralsadex.tv.tclchannel.ui.callback.NavigationStateListener
import timber.log.Timber
import androidx.appcompat.widget.AppCompatImageButton

class NavigationMenu : Fragment() {

    private lateinit var userMenu: SideMenu
    private lateinit var movieMenu: SideMenu
    private lateinit var favoriteMenu: SideMenu
    private lateinit var searchMenu: SideMenu
    private lateinit var settingMenu: SideMenu

    private lateinit var home_IB: AppCompatImageButton
    private lateinit var user_IB: AppCompatImageButton
    private lateinit var favorite_IB: AppCompatImageButton
    private lateinit var search_IB: AppCompatImageButton
    private lateinit var settings_IB: AppCompatImageButton

    private lateinit var home_TV: TextView
    private lateinit var user_TV: TextView
    private lateinit var favorite_TV: TextView
    private lateinit var search_TV: TextView
    private lateinit var settings_TV: TextView

    private lateinit var versionText: TextView
    private lateinit var navigationStateListener: NavigationStateListener
    private lateinit var fragmentChangeListener: FragmentChangeListener
    /**
     * Title of the entry to highlight on open and close; it must equal a SideMenu title exactly,
     * including case (for example "Home" or "favorite"), or no entry gets highlighted.
     */
    var lastSelectedMenu: String = "Home"
    private lateinit var userLayout: ConstraintLayout
    private lateinit var homeLayout: LinearLayoutCompat
    private lateinit var favoriteLayout: LinearLayoutCompat
    private lateinit var searchLayout: LinearLayoutCompat
    private lateinit var policyLayout: ConstraintLayout
    private lateinit var open_nav_CL: View
    /**
     * Rebuilt by refreshMenu; closeNav, openNav and the title lookups walk only this list, so an
     * entry left out is never shown, focused or marked by them.
     */
    val menuList: MutableList<SideMenu> = mutableListOf()
    /**
     * Read from TalkBackManager on each onResume, so it holds the setting as of the last resume.
     */
    private var isTalkBackEnable = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_nav_menu, container, false)

        open_nav_CL = view.findViewById(R.id.open_nav_CL)
        home_IB = view.findViewById(R.id.home_IB)
        home_TV = view.findViewById(R.id.home_TV)
        user_IB = view.findViewById(R.id.user_IB)
        user_TV = view.findViewById(R.id.user_TV)
        favorite_IB = view.findViewById(R.id.favorite_IB)
        favorite_TV = view.findViewById(R.id.favorite_TV)
        search_IB = view.findViewById(R.id.search_IB)
        search_TV = view.findViewById(R.id.search_TV)
        // The settings entry is built from the policy_IB and policy_TV views.
        settings_IB = view.findViewById(R.id.policy_IB)
        settings_TV = view.findViewById(R.id.policy_TV)
        versionText = view.findViewById(R.id.tv_version)

        userLayout = view.findViewById(R.id.top_layout)
        homeLayout = view.findViewById(R.id.home_layout)
        favoriteLayout = view.findViewById(R.id.favorite_layout)
        searchLayout = view.findViewById(R.id.search_layout)
        policyLayout = view.findViewById(R.id.bottom_layout)

        // The first argument is the title passed to switchFragment and compared with
        // lastSelectedMenu, so these strings must match the ones used in the accessibility
        // delegate and in saved state.
        userMenu = SideMenu("User", user_IB, user_TV, userLayout, false)
        movieMenu = SideMenu("Home", home_IB, home_TV, homeLayout, false)
        favoriteMenu = SideMenu("favorite", favorite_IB, favorite_TV, favoriteLayout, false)
        searchMenu = SideMenu("search", search_IB, search_TV, searchLayout, false)
        settingMenu = SideMenu("Settings", settings_IB, settings_TV, policyLayout, false)

        // refreshMenu needs every SideMenu above to exist, and it fills menuList before
        // onViewCreated walks it.
        refreshMenu()

        return view
    }

    override fun onPause() {
        super.onPause()
        // Collapsing on pause means the menu comes back closed, with the highlight on the last
        // selected entry.
        closeNav()
    }

    override fun onResume() {
        super.onResume()
        context?.let {
            isTalkBackEnable = TalkBackManager.isTalkBackEnabled(it)
        }

        // Under TalkBack, clicks inside open_nav_CL are routed to fragment switching by the
        // delegate below.
        if (isTalkBackEnable) {
            open_nav_CL.accessibilityDelegate = menuBtAccessibilityDelegate
        }
        if (isTalkBackEnable) {
            TalkBackManager.getTalkBackManager()?.setNavigationFragment(this)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        closeNav()
        // refreshMenu already attached listeners; each setOn…Listener call replaces the earlier
        // one on that icon, so repeating it does not stack handlers.
        for (menu in menuList) {
            registerListener(menu)
        }
    }

    /**
     * Fallback title used in onCreate when the saved state has no value under the key.
     */
    private val movies: String = "Home"

    /**
     * Setting the title before closeNav makes closeNav move the highlight onto the new entry.
     */
    fun changeSelectedMenu(navMenuMovies: String) {
        lastSelectedMenu = navMenuMovies
        closeNav()
    }

    /**
     * Under TalkBack a click on an icon button reaches open_nav_CL as a TYPE_VIEW_CLICKED request;
     * the child id is mapped to the entry's title and the fragment is switched. Unlike the Enter
     * key path, lastSelectedMenu is not updated here.
     */
    private val menuBtAccessibilityDelegate = object : View.AccessibilityDelegate() {
        override fun onRequestSendAccessibilityEvent(
            host: ViewGroup,
            child: View,
            event: AccessibilityEvent
        ): Boolean {
            if (event.eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) {
                when (child.id) {
                    R.id.user_IB -> {
                        fragmentChangeListener.switchFragment("User")
                    }

                    R.id.home_IB -> {
                        fragmentChangeListener.switchFragment("Home")
                    }

                    R.id.favorite_IB -> {
                        fragmentChangeListener.switchFragment("favorite")
                    }

                    R.id.search_IB -> {
                        fragmentChangeListener.switchFragment("search")
                    }

                    R.id.policy_IB -> {
                        fragmentChangeListener.switchFragment("Settings")
                    }
                }
            }

            // Returning the superclass result keeps the event going on to the accessibility
            // service.
            return super.onRequestSendAccessibilityEvent(host, child, event)
        }
    }

    private val navigationMenuAccessibilityDelegate = object : View.AccessibilityDelegate() {
        override fun onInitializeAccessibilityEvent(host: View,
                                                    event: AccessibilityEvent) {
            super.onInitializeAccessibilityEvent(host, event)
            // When focus leaves, the bar is stored as the last focus owner and the current focus
            // is reset; when focus arrives, the bar becomes the current focus.
            if (event.eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED) {
                TalkBackManager.lastAccessibilityFocus = TalkBackManager.AccessibilityFocus.NAVIGATION_BAR
                TalkBackManager.setCurrentAccessibilityFocus(TalkBackManager.AccessibilityFocus.RESET)
            } else if (event.eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                TalkBackManager.setCurrentAccessibilityFocus(TalkBackManager.AccessibilityFocus.NAVIGATION_BAR)
            }
        }

        override fun onRequestSendAccessibilityEvent(
            host: ViewGroup,
            child: View,
            event: AccessibilityEvent
        ): Boolean {
            if (event.eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED) {
                closeNavTalkback()
            } else if (event.eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                // Only focus arriving from the category menu, VOD play or policy settings areas
                // triggers openNavTalkback.
                if (TalkBackManager.lastAccessibilityFocus == TalkBackManager.AccessibilityFocus.CATEGORY_MENU
                        || TalkBackManager.lastAccessibilityFocus == TalkBackManager.AccessibilityFocus.VOD_PLAY
                        || TalkBackManager.lastAccessibilityFocus == TalkBackManager.AccessibilityFocus.POLICY_SETTINGS) {
                    openNavTalkback()
                }
            }

            return super.onRequestSendAccessibilityEvent(host, child, event)
        }
    }

    fun closeNavTalkback() {
    }

    fun openNavTalkback() {
    }

    /**
     * Favorites are added only when neither kids mode nor the lite flavor is active. Home's down
     * neighbour is set to match: favorite_IB when favorites are present, otherwise search_IB.
     */
    fun refreshMenu() {
        // Favorites start hidden; the loop below shows the row again only if the entry made it
        // into menuList.
        favoriteLayout.visibility = View.GONE
        favoriteMenu.icon.visibility = View.GONE

        menuList.clear()

        menuList.add(userMenu)
        menuList.add(movieMenu)
        menuList.add(settingMenu)

        menuList.add(searchMenu)

        if (!(DeviceProfile.kidsMode || FlavorConstants.IS_LITE)) {
            menuList.add(favoriteMenu)
            home_IB.nextFocusUpId = R.id.user_IB
            home_IB.nextFocusDownId = R.id.favorite_IB
        } else {
            home_IB.nextFocusUpId = R.id.user_IB
            home_IB.nextFocusDownId = R.id.search_IB
        }

        for (sideMenu in menuList) {
            if (sideMenu.title == "favorite") {
                // Marked non-focusable here, but openNav and closeNav later set isFocusable on
                // every listed icon, which overrides this.
                sideMenu.icon.focusable = View.NOT_FOCUSABLE
                favoriteLayout.visibility = View.VISIBLE
            }
            sideMenu.icon.visibility = View.VISIBLE
            registerListener(sideMenu)
        }
    }

    /**
     * Focus changes restyle an entry only while the labels are visible, so while the menu is
     * closed, focus moving over icons leaves the highlight set by closeNav untouched.
     */
    private fun registerListener(menu: SideMenu) {
        menu.icon.setOnFocusChangeListener { _, hasFocus ->
            val navigationOpen = isNavigationOpen()
            if (hasFocus) {
                if (navigationOpen) {
                    menu.icon.isSelected = true
                    menu.textView.isSelected = true
                    menu.textView.typeface = Typeface.DEFAULT_BOLD
                    menu.itemLayout.isSelected = true
                    menu.itemLayout.isEnabled = true
                    // The scale animations are skipped under TalkBack.
                    if(!isTalkBackEnable)focusIn(menu.icon, 0)
                }
            } else {
                if (navigationOpen) {
                    menu.icon.isSelected = false
                    menu.textView.isSelected = false
                    menu.textView.typeface = Typeface.DEFAULT
                    menu.itemLayout.isSelected = false
                    menu.itemLayout.isEnabled = false
                    if(!isTalkBackEnable)focusOut(menu.icon, 0)
                }
            }
        }
        menu.icon.setOnKeyListener { v, keyCode, event ->
            when (event.action) {
                KeyEvent.ACTION_DOWN -> {
                    when (keyCode) {
                        // lastSelectedMenu is set before closeNav so the chosen entry is the one
                        // re-highlighted. Example: Enter on the search icon sets "search",
                        // switches to "search", and closeNav then finds searchMenu and marks it.
                        KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> {
                            lastSelectedMenu = menu.title
                            fragmentChangeListener.switchFragment(menu.title)
                            closeNav()
                        }
                        // Reports the closed state with the stored selection rather than the
                        // focused entry, so leaving to the right from an entry that was only
                        // focused keeps the previous choice.
                        KeyEvent.KEYCODE_DPAD_RIGHT -> {
                            navigationStateListener.onStateChanged(false, lastSelectedMenu)
                            closeNav()
                        }
                    }
                }
            }
            // DPAD right is always consumed so focus does not leave the menu on its own
            keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
        }
    }

    // The menu labels are only shown while the menu is expanded
    private fun isNavigationOpen(): Boolean = home_TV.isVisible

    /**
     * Both listeners are lateinit, so they must be set before any key press or openNav call,
     * otherwise Kotlin throws UninitializedPropertyAccessException.
     */
    fun setNavigationStateListener(listener: NavigationStateListener) {
        navigationStateListener = listener
    }

    fun setFragmentChangeListener(listener: FragmentChangeListener) {
        fragmentChangeListener = listener
    }

    fun focusIn(view: View, id: Int) {
        val scaleUpX = ObjectAnimator.ofFloat(view, "scaleX", 1.0f, 1.0f)
        val scaleUpY = ObjectAnimator.ofFloat(view, "scaleY", 1.0f, 1.0f)

        val scaleUp = AnimatorSet()
        scaleUp.play(scaleUpX).with(scaleUpY)
        scaleUp.start()
    }

    fun focusOut(view: View, id: Int) {
        val scaleDownX = ObjectAnimator.ofFloat(view, "scaleX", 1.0f, 1.0f)
        val scaleDownY = ObjectAnimator.ofFloat(view, "scaleY", 1.0f, 1.0f)

        val scaleDown = AnimatorSet()
        scaleDown.play(scaleDownX).with(scaleDownY)
        scaleDown.start()
    }

    /**
     * Clears every entry's marks and hides all labels, then re-marks only the entry matching
     * lastSelectedMenu. Its row is left selected but disabled, whereas openNav also enables it.
     */
    fun closeNav() {
        for (menu in menuList) {
            menu.icon.isFocusable = false
            menu.icon.isSelected = false
            menu.itemLayout.isSelected = false
            menu.itemLayout.isEnabled = false
            menu.textView.typeface = Typeface.DEFAULT
            menu.textView.visibility = View.GONE
        }

        // If nothing matches, no entry is highlighted. For example, "favorite" is restored while
        // kids mode has dropped favorites from menuList.
        val menu = menuList.firstOrNull { it.title == lastSelectedMenu }

        if (menu != null) {
            menu.icon.requestFocus()
            menu.icon.isSelected = true
            menu.textView.typeface = Typeface.DEFAULT_BOLD
            menu.itemLayout.isSelected = true
            menu.itemLayout.isEnabled = false
        }
    }

    /**
     * Returns early under TalkBack, so the labels never expand and the state listener is not told.
     * Otherwise every icon becomes focusable so D-pad moves between entries.
     */
    fun openNav() {
        if(isTalkBackEnable) return
        for (menu in menuList) {
            menu.icon.isFocusable = true
            menu.icon.isSelected = false
            menu.textView.visibility = View.VISIBLE
            menu.textView.isSelected = false
            menu.textView.typeface = Typeface.DEFAULT
            menu.itemLayout.isSelected = false
            menu.itemLayout.isEnabled = false
        }

        val menu = menuList.firstOrNull { it.title == lastSelectedMenu }

        if (menu != null) {
            menu.icon.requestFocus()
            menu.icon.isSelected = true
            menu.textView.isSelected = true
            menu.textView.typeface = Typeface.DEFAULT_BOLD
            menu.itemLayout.isSelected = true
            menu.itemLayout.isEnabled = true
        }
        // Called after focus and selection are placed, so the listener sees the menu already
        // expanded on lastSelectedMenu.
        navigationStateListener.onStateChanged(
            true,
            lastSelectedMenu
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only a recreated fragment restores the title; a fresh instance keeps the "Home"
        // initializer.
        if (savedInstanceState != null) {
            lastSelectedMenu = savedInstanceState.getString("key_last_select_menu", movies)
        }
    }
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Same key as read in onCreate; renaming one without the other loses the selection across
        // recreation.
        outState.putString("key_last_select_menu", lastSelectedMenu)
        Timber.i("onSaveInstanceState: lastSelectedMenu: $lastSelectedMenu")
    }
}
