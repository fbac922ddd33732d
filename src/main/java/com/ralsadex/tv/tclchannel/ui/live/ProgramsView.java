/*
 * Horizontal leanback grid that shows one channel line's programs through a ProgramsAdapter.
 * setData resets scrolling and hands the channel, program list and listener to the adapter. While
 * attached, the view is registered with the ReminderManager singleton. A reminder deletion for
 * this channel is matched to a program, and that row's booking text is refreshed on the main
 * looper. Focus leaving the row up or down scrolls it back to the first program.
 */
package com.ralsadex.tv.tclchannel.ui.live;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import androidx.leanback.widget.HorizontalGridView;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.support.CommonUtils;

import timber.log.Timber;

import com.ralsadex.tv.tclchannel.network.model.livetv.Program;
import com.ralsadex.tv.tclchannel.ui.live.item.ChannelLine;
import com.ralsadex.tv.tclchannel.ui.live.item.ProgramItemListener;

import java.util.Iterator;
import java.util.List;


import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.ObjectRef;

public final class ProgramsView extends HorizontalGridView implements ReminderManager.IReminderStateUpdate {

    /**
     * Set by setData or setChannel and used to match reminder events to this row by line id.
     */
    private ChannelLine channel;
    private int channelPosition;
    private String chlId;
    private ProgramsAdapter myAdapter;
	private ProgramItemListener programListener;
    private ReminderManager reminderManager = ReminderManager.Companion.getInstance();

    /**
     * Runs on the main looper and ignores the message code: any message scrolls back to position
     * 0. Runnables posted by onDel also run here.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper(), msg -> {
			Intrinsics.checkNotNullParameter(msg, "msg");
		scrollToPosition(0);
		return true;
    });

    public ProgramsView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    @Override
    public void onDel(boolean isSameChannel, Program deletedProgram) {
        // Acts only on same-channel deletions whose program channel id equals this row's line id.
        // With no channel set, the id is compared against null.
        if (isSameChannel && deletedProgram != null) {
			ChannelLine currentChannel = this.channel;
			if (Intrinsics.areEqual(deletedProgram.getChannelId(), currentChannel != null ? currentChannel.getLineId() : null)) {
				ObjectRef objectRef = new ObjectRef();
				ProgramsAdapter programsAdapter = this.myAdapter;
				// Takes a reference to the adapter's current program list now. The search and view
				// update then run later on the main looper.
				objectRef.element = programsAdapter != null ? programsAdapter.getPrograms() : null;
				this.uiHandler.post(() -> updateBookTextForProgram(objectRef, this, deletedProgram));
			}
        }
    }

    /**
     * Finds the first program whose id and start time both match the deleted one. For example,
     * with [A@100, A@200] and deleted A@200, the index is 1. Only a row whose view holder is
     * currently bound is found; other rows are not changed here.
     */
    public static void updateBookTextForProgram(
		ObjectRef objectRef, ProgramsView programsView, Program program) {
		Intrinsics.checkNotNullParameter(objectRef, "$dataList");
		Intrinsics.checkNotNullParameter(programsView, "programsView");
		int indexOf = -1;
		Iterator<Program> it = ((List<Program>) objectRef.element).iterator();
		int counter = 0;
		while (true) {
			if (it.hasNext()) {
				Program program2 = it.next();
				if (Intrinsics.areEqual(program2.getId(), program.getId()) && program2.getStartTime() == program.getStartTime()) {
					indexOf = counter;
					break;
				} else {
					counter++;
				}
			} else {
				break;
			}
		}
		if (indexOf >= 0) {
			RecyclerView.ViewHolder viewHolder = programsView.findViewHolderForAdapterPosition(indexOf);
			if (viewHolder != null) {
				((ProgramsAdapter.ItemProgramHolder) viewHolder).updateBookTxt(false);
			}
		}
    }

    @Override
    public View focusSearch(View view, int i) {
		View findView = super.focusSearch(view, i);
		// A vertical move to a different view means focus is leaving this row, so a message is
		// queued to scroll back to the first program. The message code itself is not read.
		if (!Intrinsics.areEqual(findView, view)) {
			if (i == View.FOCUS_UP || i == View.FOCUS_DOWN) {
				this.uiHandler.sendEmptyMessage(101);
			}
		}
		// The result must be non-null, and this check throws if the superclass returned null.
		Intrinsics.checkNotNullExpressionValue(findView, "findView");
        return findView;
    }

	public final ChannelLine getChannel() {
		return this.channel;
	}

    public final int getChannelPosition() {
        return channelPosition;
    }

    public final String getChlId() {
        return chlId;
    }

    public final ProgramsAdapter getMyAdapter() {
        return myAdapter;
    }

    public final ProgramItemListener getProgramListener() {
        return programListener;
    }

    @Override
    public void onAdd(boolean z, Program program, Program program2) {
		// Delegates to the interface's DefaultImpls helper.
		ReminderManager.IReminderStateUpdate.DefaultImpls.onAdd(this, z, program, program2);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
	    ChannelLine currentChannel = this.channel;
        Timber.i(CommonUtils.logAndBuild(Timber.Forest,"DEL", "onAttachedToWindow  "). append(currentChannel != null ? currentChannel.getLineId() : null).toString());
        // Registers for reminder add and delete callbacks only while attached.
        this.reminderManager.addProgramStateListener(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pending scroll messages and posted booking updates are dropped before unregistering, so
        // none of them runs on a detached view.
        uiHandler.removeCallbacksAndMessages(null);
        this.reminderManager.removeProgramStateListener(this);
	    ChannelLine currentChannel = this.channel;
        Timber.i(CommonUtils.logAndBuild(Timber.Forest, "DEL", "onDetachedFromWindow "). append(currentChannel != null ? currentChannel.getLineId() : null).toString());
    }

    @Override
    public void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();
    }

    public final void setChannel(ChannelLine channelLine) {
        this.channel = channelLine;
    }

    public final void setChannelPosition(int i) {
        this.channelPosition = i;
    }

    public final void setChlId(String str) {
        this.chlId = str;
    }

    public final void setData(ChannelLine channelLine, List<Program> list, int i, ProgramItemListener programItemListener) {
		Intrinsics.checkNotNullParameter(channelLine, "channel");
		Intrinsics.checkNotNullParameter(programItemListener, "listener");
        // Scrolling back first makes a reused row start at the first program of the new channel.
        scrollToPosition(0);
		// Uses the adapter directly, so this needs an adapter to be set.
		myAdapter.setData(channelLine, list, programItemListener);
        this.channel = channelLine;
        this.channelPosition = i;
        this.programListener = programItemListener;
        this.chlId = channelLine.getLineId();
    }

    public final void setMyAdapter(ProgramsAdapter programsAdapter) {
        this.myAdapter = programsAdapter;
    }

    public final void setProgramListener(ProgramItemListener programItemListener) {
        this.programListener = programItemListener;
    }

    /**
     * Does nothing when no adapter is set. The same holds for stopUpdate.
     */
    public final void startUpdate() {
        ProgramsAdapter programsAdapter = this.myAdapter;
        if (programsAdapter != null) {
            programsAdapter.startUpdate();
        }
    }

    public final void stopUpdate() {
        ProgramsAdapter programsAdapter = this.myAdapter;
        if (programsAdapter != null) {
            programsAdapter.stopUpdate();
        }
    }

    public ProgramsView(Context context, AttributeSet attributeSet, int i) {
		super(context, attributeSet, i);
		Intrinsics.checkNotNullParameter(context, "context");
		// The listener field is still unset at this point. The real listener reaches the adapter
		// later through setData.
		this.myAdapter = new ProgramsAdapter(context, programListener);
		setAdapter(this.myAdapter);
		// Only logs focus changes and does not change behaviour.
		setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean z) {
				Timber.d("hasFocus:" + z + ", view:" + view);
			}
        });
    }
}
