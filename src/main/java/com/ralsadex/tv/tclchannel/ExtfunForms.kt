/*
 * Gives each ExtfunKt helper a Kotlin entry point that passes its arguments on, receiver first, to
 * the function of the same name there and returns that result unchanged. Nothing is kept or
 * checked here, so behavior, threading and null handling all come from ExtfunKt.
 */
package com.ralsadex.tv.tclchannel

import android.app.Activity
import android.view.ViewTreeObserver
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.android.exoplayer2.Player
import com.ralsadex.tv.tclchannel.network.model.homepage.Cell
import com.ralsadex.tv.tclchannel.network.model.livetv.Program

// The Kotlin forms of ExtfunKt's functions: Kotlin callers import them from the package and call
// them both as extensions and with the receiver as first argument.

fun Fragment.addGlobalFocusChangeListener(listener: ViewTreeObserver.OnGlobalFocusChangeListener, activity: Activity) =
    ExtfunKt.addGlobalFocusChangeListener(this, listener, activity)

/**
 * The extension and this plain form would both compile to the same static signature with the
 * Fragment first, so the JVM name is changed to keep the two from clashing; the same holds for the
 * other renamed forms below.
 */
@JvmName("addGlobalFocusChangeListenerTo")
fun addGlobalFocusChangeListener(fragment: Fragment, listener: ViewTreeObserver.OnGlobalFocusChangeListener, activity: Activity) =
    ExtfunKt.addGlobalFocusChangeListener(fragment, listener, activity)

fun Fragment.removeGlobalFocusChangeListener(listener: ViewTreeObserver.OnGlobalFocusChangeListener, activity: Activity) =
    ExtfunKt.removeGlobalFocusChangeListener(this, listener, activity)

@JvmName("removeGlobalFocusChangeListenerFrom")
fun removeGlobalFocusChangeListener(fragment: Fragment, listener: ViewTreeObserver.OnGlobalFocusChangeListener, activity: Activity) =
    ExtfunKt.removeGlobalFocusChangeListener(fragment, listener, activity)

/**
 * The nullable cell is passed on as it is, with no check here.
 */
fun Program.copyFrom(cell: Cell?) = ExtfunKt.copyFrom(this, cell)

@JvmName("copyFromCell")
fun copyFrom(program: Program, cell: Cell?) = ExtfunKt.copyFrom(program, cell)

fun Float.dp2Px(): Int = ExtfunKt.dp2Px(this)

fun Player.handleBehindLiveWindowException() = ExtfunKt.handleBehindLiveWindowException(this)

@JvmName("handleBehindLiveWindowExceptionOf")
fun handleBehindLiveWindowException(player: Player) = ExtfunKt.handleBehindLiveWindowException(player)

/**
 * Only an extension form exists for this one, so there is no plain overload to rename.
 */
fun FragmentActivity.isInactive(): Boolean = ExtfunKt.isInactive(this)
