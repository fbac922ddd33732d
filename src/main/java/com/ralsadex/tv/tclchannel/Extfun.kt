@file:JvmName("ExtfunKt")

package com.ralsadex.tv.tclchannel

import android.app.Activity
import android.view.View
import android.view.ViewTreeObserver
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.android.exoplayer2.Player
import com.ralsadex.tv.tclchannel.network.model.homepage.Cell
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.profile.DeviceProfile
import logging.Logger2

fun Fragment.addGlobalFocusChangeListener(listener: ViewTreeObserver.OnGlobalFocusChangeListener, activity: Activity) {
    // The listener goes on the content view's tree observer, so removal must target the same
    // activity's content view.
    val content = activity.window.decorView.findViewById<View>(android.R.id.content)!!
    // Pair with removeGlobalFocusChangeListener using the same listener instance, or it stays
    // registered.
    content.viewTreeObserver.addOnGlobalFocusChangeListener(listener)
}

@JvmName("addGlobalFocusChangeListenerTo")
fun addGlobalFocusChangeListener(fragment: Fragment, listener: ViewTreeObserver.OnGlobalFocusChangeListener, activity: Activity) =
    fragment.addGlobalFocusChangeListener(listener, activity)

/**
 * A null cell or a non-series program leaves the program unchanged; only these four episode
 * fields are overwritten.
 */
fun Program.copyFrom(cell: Cell?) {
    if (cell == null) {
        return
    }
    if (!isSeries()) {
        return
    }
    appEpisodeTitle = cell.appEpisodeTitle
    length = cell.length
    media = cell.link
    episodeId = cell.episodeId
}

@JvmName("copyFromCell")
fun copyFrom(program: Program, cell: Cell?) = program.copyFrom(cell)

// The conversion truncates toward zero: 1.5 dp at density 1.5 is 2.25, giving 2 px.
fun Float.dp2Px(): Int = (this * IdeoApp.getAppContext().resources.displayMetrics.density).toInt()

fun Player.handleBehindLiveWindowException() {
    Logger2.Forest.i("ERROR_CODE_BEHIND_LIVE_WINDOW ->  prepare ")
    seekToDefaultPosition()
    prepare()
    playWhenReady = true
    play()
    Logger2.Forest.i("ERROR_CODE_BEHIND_LIVE_WINDOW ->  start,play ")
}

@JvmName("handleBehindLiveWindowExceptionOf")
fun handleBehindLiveWindowException(player: Player) = player.handleBehindLiveWindowException()

// True if any of the three holds, including when only the fragment manager is destroyed.
fun FragmentActivity.isInactive(): Boolean =
    isFinishing || isDestroyed || supportFragmentManager.isDestroyed

fun isKidOrLiteMode(): Boolean {
    val kidsMode = DeviceProfile.kidsMode
    if (kidsMode || FlavorConstants.IS_LITE) {
        return true
    }
    return false
}

fun Fragment.removeGlobalFocusChangeListener(listener: ViewTreeObserver.OnGlobalFocusChangeListener, activity: Activity) {
    val content = activity.window.decorView.findViewById<View>(android.R.id.content)!!
    content.viewTreeObserver.removeOnGlobalFocusChangeListener(listener)
}

@JvmName("removeGlobalFocusChangeListenerFrom")
fun removeGlobalFocusChangeListener(fragment: Fragment, listener: ViewTreeObserver.OnGlobalFocusChangeListener, activity: Activity) =
    fragment.removeGlobalFocusChangeListener(listener, activity)
