/*
 * Shows the favorites screen by putting one of two child fragments, empty or normal, into the
 * favorite_main container. Each resume shows a progress view and asks ProgramGuideManager for
 * category data in a main-thread coroutine. A successful callback reads the channel and VOD
 * favorite records from FavoriteManager and picks the child from them. A failure opens a retry
 * dialog that starts the load again. Key presses, countdown calls and back-from-menu go to
 * whichever child matches the current lists. Keys are not handled while the progress view is
 * visible.
 */
package com.ralsadex.tv.tclchannel.ui.favorite

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.fragment.app.Fragment

import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.IdeoApp
import com.ralsadex.tv.tclchannel.network.model.Channel
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.player.FavoriteManager
import com.ralsadex.tv.tclchannel.player.PlayerManager
import com.ralsadex.tv.tclchannel.ui.MainActivity
import com.ralsadex.tv.tclchannel.ui.MenuLaunchableFragment
import com.ralsadex.tv.tclchannel.ui.live.IRequestDataCallback
import com.ralsadex.tv.tclchannel.ui.live.ProgramGuideManager
import com.ralsadex.tv.tclchannel.ui.live.UICategoryItem
import com.ralsadex.tv.tclchannel.ui.tab.CommDialog

import timber.log.Timber

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FavoriteFragment : MenuLaunchableFragment(), IRequestDataCallback<UICategoryItem> {
    private var mFavoriteMain: FrameLayout? = null
    private var mFavoriteEmptyFragment: FavoriteEmptyFragment? = null
    private var mFavoriteNormalFragment: FavoriteNormalFragment? = null
    /**
     * Both lists start empty, so until the first successful load every emptiness check sends calls
     * to the empty child.
     */
    private var mChlFavList: List<FavoriteManager.Fav> = ArrayList()
    private var mVodFavList: List<FavoriteManager.Fav> = ArrayList()
    private var doingProgress: View? = null
    private val programGuideManager = ProgramGuideManager.getInstance()
    private var noticeDialog: CommDialog? = null
    /**
     * Tag the retry dialog is registered under, so a later failure finds and reuses the same
     * dialog instead of adding another.
     */
    private val NETERROR = "network_err"

    private var mParentActivity: MainActivity? = null

    /**
     * One grid entry holding a channel, a program or neither. With both null, isOfflineItem is
     * true and HybridFavoriteGridPresenter draws the offline image.
     */
    class HybridObject {
        var order = 0
        var id: String = ""
        var title: String = ""
        var channel: Channel? = null
        var program: Program? = null

        var time: Long = 0

        fun setOfflineItem() {
        }

        val isOfflineItem: Boolean
            get() = program == null && channel == null
    }

    class OrderObject {
        var order = 0
        var time: Long = 0
        var bundleId: String = ""
        var title: String = ""
    }

    /**
     * Carries both favorite lists to FavoriteNormalFragment in one setFavoriteData call.
     */
    class FavoriteData {
        var channelList: List<FavoriteManager.Fav>? = null

        var vodList: List<FavoriteManager.Fav>? = null
    }

    /**
     * Reports the normal child only when at least one list has entries and that child exists.
     * Otherwise, including before the first load, it reports the empty one.
     */
    val pageFragmentName: String
        get() = if (!isEmptyFavorites && mFavoriteNormalFragment != null) {
            "FavoriteNormalFragment"
        } else {
            "FavoriteEmptyFragment"
        }

    override fun backFromMenu(itemChanged: Boolean) {
        Timber.i("backFromMenu")
        if (isEmptyFavorites) {
            mFavoriteEmptyFragment?.resetCountDown()
        } else {
            mFavoriteNormalFragment?.resetCountDown()
        }
    }

    /**
     * Uses the activity's supportFragmentManager rather than this fragment's child manager. It
     * needs onCreateView to have set mParentActivity, or the !! throws. commit() is asynchronous,
     * so the swap happens after this returns.
     */
    private fun fragmentReplacer(resId: Int, fragment: Fragment) {
        mParentActivity!!
            .supportFragmentManager
            .beginTransaction()
            .replace(resId, fragment)
            .commit()
    }

    /**
     * The request callbacks can arrive after this fragment has left the screen. This check stops
     * them from touching parentFragmentManager or views in that state.
     */
    private val isFragmentAlive: Boolean
        get() = isAdded
                && !isRemoving
                && context != null
                && !isDetached
                && !parentFragmentManager.isDestroyed

    private val isEmptyFavorites: Boolean
        get() = mChlFavList.size == 0 && mVodFavList.size == 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        mParentActivity = requireActivity() as MainActivity
        val mView = inflater.inflate(R.layout.fragment_favorite, container, false)
        mFavoriteMain = mView.findViewById(R.id.favorite_main)
        // Both children are created once per view and reused by every later reload.
        mFavoriteEmptyFragment = FavoriteEmptyFragment()
        mFavoriteNormalFragment = FavoriteNormalFragment()
        doingProgress = mView.findViewById(R.id.livetv_in_progress)
        return mView
    }

    fun loadData() {
        doingProgress?.visibility = View.VISIBLE
        // This scope is not tied to the fragment's lifecycle, which is why both result callbacks
        // check isFragmentAlive before acting.
        CoroutineScope(Dispatchers.Main + IdeoApp.coroutineExceptionHandler).launch {
            programGuideManager.requestingProgramGuideDataFromCategory(this@FavoriteFragment)
        }
    }

    private fun loadEmptyOrNormal() {
        mChlFavList =
            FavoriteManager.getInstance().getFavRecord(true)
        mVodFavList =
            FavoriteManager.getInstance().getFavRecord(false)
        // With no favorites at all, the player is released before the empty child is shown.
        if (mChlFavList.size == 0 && mVodFavList.size == 0) {
            PlayerManager.getInstance().releasePlayer()
            fragmentReplacer(mFavoriteMain!!.id, mFavoriteEmptyFragment!!)
        } else {
            val data = FavoriteData()
            data.channelList = mChlFavList
            data.vodList = mVodFavList
            // The lists are handed to the normal child before the replace transaction is
            // committed.
            mFavoriteNormalFragment?.setFavoriteData(data)
            fragmentReplacer(mFavoriteMain!!.id, mFavoriteNormalFragment!!)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // While loading, returning false leaves the key unhandled instead of sending it to a child
        // that may not be in place yet.
        return if (doingProgress?.visibility == View.VISIBLE) {
            false
        } else if (mChlFavList.size == 0 && mVodFavList.size == 0) {
            mFavoriteEmptyFragment!!.onKeyDown(keyCode, event)
        } else {
            mFavoriteNormalFragment!!.onKeyDown(keyCode, event)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        PlayerManager.getInstance().releasePlayer()
        val fragmentNormal = mFavoriteNormalFragment
        // Committing a transaction after state has been saved throws IllegalStateException. Both
        // the child and the manager are checked, and the removal is skipped when either has saved
        // state.
        if (fragmentNormal != null && !fragmentNormal.isStateSaved) {
            val fragmentManager = fragmentManager
            if (fragmentManager != null && !fragmentManager.isStateSaved) {
                val transaction = fragmentManager.beginTransaction()
                transaction.remove(fragmentNormal)
                transaction.commit()
            }
        }

        val fragmentEmpty = mFavoriteEmptyFragment
        if (fragmentEmpty != null && !fragmentEmpty.isStateSaved) {
            val fragmentManager = fragmentManager
            if (fragmentManager != null && !fragmentManager.isStateSaved) {
                val transaction = fragmentManager.beginTransaction()
                transaction.remove(fragmentEmpty)
                transaction.commit()
            }
        }
    }

    override fun onRequestDataDone(itemlist: List<UICategoryItem>, extra: Any?) {
        val fv = FavoriteNormalFragment.TAG
        // Timber.tag applies only to the next log call, which is the line below.
        Timber.tag(fv)
        Timber.i("onRequestDataDone: item list%s", itemlist)
        if (!isFragmentAlive) {
            return
        }
        loadEmptyOrNormal()
        doingProgress?.visibility = View.GONE
    }

    override fun onRequestDataFail(msg: String) {
        val fv = FavoriteNormalFragment.TAG
        Timber.tag(fv)
        Timber.i("onRequestDataFail: fail%s", msg)
        if (!isFragmentAlive) {
            return
        }
        val fManager = parentFragmentManager
        // The dialog is looked up by NETERROR first, so repeated failures share one CommDialog. A
        // new non-cancellable one (false) is built only when none is found.
        val dialog = (fManager.findFragmentByTag(NETERROR) ?: CommDialog(false)) as CommDialog
        noticeDialog = dialog
        with(dialog) {
            // Retry dismisses the dialog and calls loadData, which shows the progress view and
            // sends the request again. Each failure installs a fresh runnable on the same dialog.
            setRunnable(Runnable {
                dismiss()
                loadData()
            })
            // The dialog is shown only if not already added, so a second failure while it is open
            // does not show it twice.
            if (!isAdded) {
                show(fManager, NETERROR)
            }
        }
        doingProgress?.visibility = View.GONE
    }

    override fun onRequestDataNotSupport(msg: String) {
        // This TAG is the companion's "FavoriteFragment", not FavoriteNormalFragment.TAG as used
        // in the other callbacks.
        Timber.tag(TAG)
        Timber.i("not support, msg: $msg")
    }

    override fun onResume() {
        super.onResume()
        // Every resume runs the whole request again, so the lists and the child choice are rebuilt
        // each time the fragment returns.
        loadData()
    }

    override fun onBack(): Boolean {
        return false
    }

    override fun focusOnTopTableMenu() {
    }

    override fun goToMenu(defaultFocusIndex: Int) {
    }

    /**
     * Routes by the same emptiness test as onKeyDown, so the countdown goes to the child that is
     * currently shown.
     */
    override fun resetCountDown() {
        if (isEmptyFavorites) {
            mFavoriteEmptyFragment?.resetCountDown()
        } else {
            mFavoriteNormalFragment?.resetCountDown()
        }
    }

    override fun cancelCountDown() {
        Timber.i("cancelCountDown")
        if (isEmptyFavorites) {
            mFavoriteEmptyFragment?.cancelCountDown()
        } else {
            mFavoriteNormalFragment?.cancelCountDown()
        }
    }

    companion object {
        private const val TAG = "FavoriteFragment"
    }
}
