/*
 * Declares the callbacks that program and channel-line items raise when a program or prompt gains
 * focus or is clicked, when a reminder is added, when the playing line changes, and when a line
 * reports interaction. Every callback except the last two has an empty default body, so an
 * implementer overrides only the events it handles. The "Outer" variants carry extra context such
 * as a kids flag, a position or a focus state.
 */
package com.ralsadex.tv.tclchannel.ui.live.item

import android.view.View
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.ui.live.UICategoryItem

interface ProgramItemListener {
    /**
     * hasFocus defaults to false, so callers that only report focus gain can leave it out.
     */
    fun onFocusProgramItemOuter(
        itemView: View?,
        data: Program,
        top : Boolean,
        chl: ChannelLine,
        isKid : Boolean,
        hasFocus : Boolean = false) {

    }
    fun onFocusProgramItem(itemView: View?, data: Program, top : Boolean, chl: ChannelLine) {

    }
    fun onClickProgramItemOuter(v: View, data: Program, top : Boolean, chl: ChannelLine, position : Int) {

    }
    fun onClickProgramItem(v: View, data: Program, top : Boolean, chl: ChannelLine) {

    }
    fun onRemainderAdded(channel: ChannelLine?, data: Program) {

    }
    fun onRemainderAddedWithPos(channel: ChannelLine?, data: Program, position : Int) {

    }
    fun onPlayingLineChange(channel: ChannelLine?) {

    }
    fun onClickPromptOuter(category: UICategoryItem, promt: Program, lineIndex: Int, line: ChannelLine) {

    }
    fun onFocusPromtOuter(category: UICategoryItem, promt: Program, lineIndex: Int, line: ChannelLine, hasFocus : Boolean = false) {

    }
    fun onHavInteractionOuter(channel: ChannelLine, hasInteraction : Boolean) {

    }
    fun onClickPrompt(category: UICategoryItem, promt: Program, lineIndex: Int, line: ChannelLine) {

    }
    fun onFocusPromt(category: UICategoryItem, promt: Program, lineIndex: Int, line: ChannelLine) {

    }

    fun onHavInteraction(channel: ChannelLine) {

    }
    /**
     * This callback and the next have no default body, so every implementer must supply both.
     */
    fun onFocusChannelPlayingProgramChanged(channel: ChannelLine, program: Program?)
    fun onRemainderReplaceDialogChanged(isShow : Boolean)
}
