/*
 * Shows one channel row's program list in the live TV guide. The current program shows its
 * remaining time and a playing mark, and later programs show their start time and a book/unbook
 * label. setData trims programs that have ended and resets state. startUpdate then drives a
 * main-looper Handler loop in which handleMessage calls filterProgramWithCurrentTime every
 * TIME_INDICATOR_UPDATE_INTERVAL, until stopUpdate, setData or detachment clears the queue. Clicks
 * on later programs toggle reminders through ReminderManager, and a DialogFragment confirms
 * replacing a clashing reminder. The companion object holds state shared by all adapter instances:
 * the one item view marked as playing, and a pending channel line whose current-program item
 * should take focus.
 */
package com.ralsadex.tv.tclchannel.ui.live

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView

import timber.log.Timber

import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.PropertyUtils
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.player.HistoryManager
import com.ralsadex.tv.tclchannel.ui.DebugSwitchs
import com.ralsadex.tv.tclchannel.ui.UIUtils
import com.ralsadex.tv.tclchannel.ui.live.item.ChannelLine
import com.ralsadex.tv.tclchannel.ui.live.item.ProgramItemListener
import com.ralsadex.tv.tclchannel.ui.live.util.ProgramGuideUtil

/**
 * Acts as the focus, click and Handler callback for every item view, so each listener finds its
 * row's Program and holder through view tags set in onBindViewHolder rather than through
 * positions. programlistener receives every user-facing event and is replaced by setData.
 */
class ProgramsAdapter(val mContext: Context, var programlistener: ProgramItemListener?) :
    RecyclerView.Adapter<ProgramsAdapter.ItemProgramHolder>(),
    View.OnFocusChangeListener, View.OnClickListener, Handler.Callback {
    init {
        Timber.d(" dbg is $DBG,   ${PropertyUtils.get("debug.tclchannel.livetvp.item", "0")}")
    }

    /**
     * The row this adapter shows, set only by setData. Click, focus and log paths read it with !!,
     * so setData must run before items are clicked, focused or logged.
     */
    var channelLine: ChannelLine? = null
        private set
    /**
     * The same list object passed to setData; setData and filterProgramWithCurrentTime trim it in
     * place, so the caller's list changes as well.
     */
    var programs: MutableList<Program>? = null
        private set

    /**
     * Captured in onCreateViewHolder; while it is still null, addRemoinderAtSameTime logs and
     * shows no dialog.
     */
    private var supportFragmentManager: FragmentManager? = null

    /**
     * Uses this adapter as callback, so empty messages reach handleMessage. The same handler also
     * carries the delayed focus runnable and the delayed item refresh, and
     * removeCallbacksAndMessages(null) drops all of them at once.
     */
    private val uiHandler = Handler(Looper.getMainLooper(), this)
    /**
     * One reusable runnable per adapter; onBind retargets its itemView instead of posting a new
     * one, so at most one delayed focus request is queued.
     */
    private val delayPendRun = DelayPending()
    private val focusHelper = LiveLineManager.instance
    val reminderManager = ReminderManager.getInstance()

    /**
     * Runs after adding a reminder failed. With a clashing reminder in oldProgram, it asks through
     * a dialog whether to replace it; with null oldProgram nothing happens. The listener is told
     * the dialog is open right after it is shown, and closed on both confirm and cancel.
     */
    private fun addRemoinderAtSameTime(oldProgram: Program?, newProgram: Program, holder: ItemProgramHolder) {
        if (oldProgram != null) {
            val fm = supportFragmentManager ?: return Timber.e("FIXME, f-manager is null!")
            // Removes the old reminder before adding the new one at the same time. On success it
            // refreshes the book label of the holder captured at click time and shows a toast.
            val onConfirm: () -> Unit = {
                reminderManager.removeProgramRemender(oldProgram, null)
                reminderManager.addProgramReminder(newProgram, object : ReminderManager.IReminderStateUpdate {
                    override fun onAdd(success: Boolean, oldProgram: Program?, program: Program) {
                        if (success) {
                            programlistener?.onRemainderAdded(channelLine, newProgram)
                            updateBookState(holder.itemView.hasFocus(), holder.bookView, newProgram)
                            Toast.makeText(
                                mContext,
                                mContext.getString(R.string.livetv_program_booked_ok, newProgram.title),
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            Timber.e("FIXME, should not come here. after remove program also same time. ${newProgram.toShortString()}")
                        }
                    }
                })
                programlistener?.onRemainderReplaceDialogChanged(false)
            }
            val onCancel: () -> Unit = {
                programlistener?.onRemainderReplaceDialogChanged(false)
            }
            UIUtils.noExceptionShowDialog(fm, ReplaceOlderBookConfirmation(oldProgram, onConfirm, onCancel), "replace-older-book")
            Timber.i("show book dialog.")
            programlistener?.onRemainderReplaceDialogChanged(true)
        }
    }

    /**
     * Reads the Program that onBindViewHolder stored under the root view id; the cast fails on a
     * view that was never bound.
     */
    private fun getViewData(view: View): Program {
        return view.getTag(R.id.livetv_programs_item_root) as Program
    }

    /**
     * View.setTag requires the key to be an application resource id, which a layout id is, so it
     * can key the holder tag.
     */
    private fun getViewHolder(view: View): ItemProgramHolder {
        return view.getTag(R.layout.livetv_programs_item) as ItemProgramHolder
    }

    /**
     * Fills a holder in one of two states. For the current program it keeps the shared playing
     * mark consistent: the playing channel's item takes staticPlayingItemView from whatever view
     * held it, and another channel's item releases it if it held it. When this row is the pending
     * line, it schedules the focus handoff.
     */
    private fun onBind(holder: ItemProgramHolder, program: Program) {
        holder.title.text = program.displayTitle
        if (DBG) {
            Timber.d("onBind  $${program.isCurrentProgram} : ${program.displayTitle},line:${channelLine?.lineId} chl:${channelLine?.channel?.shortName()}, holder.title.hasFocus:${holder.title.hasFocus()}")
        }

        when {
            program.isCurrentProgram -> {
                // Stored on the view so resetPlayingState can later restore the recommend flag
                // without access to the channel line.
                holder.itemView.setRecommendStatusAsTag(channelLine?.isRecommendAndNotFavChannel == true)

                // Shows the time left until the end, not a start time. The book label is hidden
                // because clicks on the current program do not book.
                holder.duration.text = ProgramGuideUtil.getProgramLeftTime(program.endTime)
                holder.duration.visibility = View.VISIBLE
                holder.startTime.visibility = View.GONE
                holder.playingImg.visibility = View.VISIBLE
                holder.bookView.visibility = View.GONE

                channelLine?.lineId?.let {
                    if (focusHelper.isPlayChannel(it)) {
                        if (DBG) {
                            Timber.tag("FP")
                            Timber.i("onbind.set playing flag , playing chl: ${channelLine?.channel?.shortName()}")
                        }

                        // Only one view across all rows shows the playing animation, so the
                        // previous holder is reset before this view takes over.
                        if (staticPlayingItemView != holder.itemView) {
                            if (DBG) {
                                Timber.tag("FP")
                                Timber.i("onbind.set playing flag on program:${program.displayTitle}，  #${staticPlayingItemView?.hashCode() ?: 0}")
                            }
                            staticPlayingItemView?.let {
                                if (DBG) {
                                    Timber.tag("FP")
                                    Timber.i("on bind, is playing, s != itemview, clear s. #${staticPlayingItemView?.hashCode() ?: 0} ")
                                }
                                resetPlayingState(it)
                            }
                        }
                        holder.ivNowPlaying.visibility = View.VISIBLE
                        (holder.ivNowPlaying.drawable as AnimationDrawable).apply {
                            holder.ivNowPlaying.post { start() }
                        }
                        holder.playingImg.setImageResource(R.drawable.livetv_programs_item_playing_svg)
                        staticPlayingItemView = holder.itemView
                        if (DBG) {
                            Timber.tag("FP")
                            Timber.i("onbind.set playing flag on program:${program.displayTitle}，  #${staticPlayingItemView?.hashCode() ?: 0}")
                        }
                    } else {
                        holder.ivNowPlaying.visibility = View.GONE
                        // A recommended channel that is not a favourite keeps its recommend icon
                        // in the playingImg slot; otherwise the slot is hidden.
                        if (channelLine?.isRecommendAndNotFavChannel == true) {
                            holder.playingImg.setImageResource(R.drawable.livetv_programs_item_flag_recommend)
                        } else {
                            if (DBG) {
                                Timber.tag("FP")
                                Timber.i("onbind. not playing chl: ${channelLine?.channel?.shortName()}, play chl:${focusHelper.getPlayingChannel()?.channel?.shortName()}")
                            }
                            holder.playingImg.visibility = View.GONE
                        }
                        // A recycled view that used to be the playing item releases the shared
                        // reference, so later resets do not touch it.
                        if (staticPlayingItemView == holder.itemView) {
                            if (DBG) {
                                Timber.tag("FP")
                                Timber.i("onbind.clear playing flag, playing item view =null, on program:${program.displayTitle}, #${staticPlayingItemView?.hashCode() ?: 0}")
                            }
                            staticPlayingItemView = null
                        }
                    }
                }

                // If nothing is queued, the runnable runs at once, which clears the pending line
                // and requests focus, and it is then posted again for 40 ms later. If one is
                // already queued, only its target view is swapped and the delay restarts. After
                // the first run the pending line is null, so later binds skip this block.
                if (pendingChannel != null &&
                    ChannelLine.isSameId(channelLine, pendingChannel)
                ) {
                    if (!uiHandler.hasCallbacks(delayPendRun)) {
                        delayPendRun.itemView = holder.itemView
                        delayPendRun.run()
                    } else {
                        uiHandler.removeCallbacks(delayPendRun)
                        delayPendRun.itemView = holder.itemView
                    }
                    uiHandler.postDelayed(delayPendRun, 40)
                }
            }
            else -> {
                // Later programs show their local start time and hide both playing marks; the book
                // label follows focus and reminder state.
                holder.startTime.text = holder.startTime.context.resources.getString(R.string.livetv_channel_listview_item_start_at, ProgramGuideUtil.getLocalTimeString(program.startTime))
                holder.duration.visibility = View.GONE
                holder.playingImg.visibility = View.GONE
                holder.ivNowPlaying.visibility = View.GONE
                holder.startTime.visibility = View.VISIBLE
                updateBookState(holder.itemView.hasFocus(), holder.bookView, program)
            }
        }
    }

    /**
     * The text reads un-book when a reminder exists and book otherwise. The label is visible only
     * on the focused item, so onFocusChange calls this again on every change.
     */
    internal fun updateBookState(focus: Boolean, view: TextView, program: Program) {
        val bookTxtId = if (reminderManager.isProgramRemindered(program)) {
            R.string.livetv_program_un_book
        } else {
            R.string.livetv_program_book
        }
        view.setText(bookTxtId)
        view.visibility = if(focus) View.VISIBLE else View.GONE
    }

    /**
     * Drops programs that have ended from the head of the list and makes the new first program
     * current. For example, with programs ending at 10:00, 10:30 and 11:00 and now at 10:40,
     * indices 0 and 1 are removed and the 11:00 program becomes item 0.
     */
    fun filterProgramWithCurrentTime() {
        if (this.programs.isNullOrEmpty()) {
            Timber.i("before filter program size is 0.")
        } else {
            val programs = this.programs!!
            val willrmoveid = mutableListOf<Int>()
            val now = System.currentTimeMillis()
            var str = ""
            // The scan stops at the first program still running, so the collected indices are 0 up
            // to count - 1, and notifyItemRangeRemoved(willrmoveid[0], count) covers exactly them.
            // If that first running program is not flagged current, its startTime is set to now.
            for ((index, program) in programs.withIndex()) {
                if (program.endTime <= now) { //already finished.
                    str += "" + index
                    willrmoveid.add(index)
                }
                if (program.endTime > now) {
                    if (!program.isCurrentProgram) {
                        Timber.e("is first program but not now. change it start to now. ${program.toShortString()}, ${channelLine?.channel?.bundleId}")
                        program.startTime = now
                    }
                    break
                }
            }
            val count = willrmoveid.size
            val oldsize = programs.size
            if (willrmoveid.size > 0) {
                if (programs.size - willrmoveid.size == 0) {
                    notifyDataSetChanged()
                    Timber.e("after filter channel program , no programs. ")
                    return
                }
                // Removes from the highest index down, so earlier removals do not shift the
                // indices still to remove.
                for (x in willrmoveid.size - 1 downTo 0) {
                    programs.removeAt(willrmoveid[x])
                }
                val line = channelLine
                if (line != null) {
                    // Only the row the focus helper marks as focused reports its new first program
                    // to the listener.
                    if (focusHelper.isCurrentFoucusChannel(line.lineId)) {
                        val pr = if (programs.size > 0) {
                            programs[0]
                        } else {
                            null
                        }

                        if (DBG) {
                            Timber.tag("onFocusChannel")
                            Timber.d("notify onFocusChannelPlayingProgramChanged ... $channelLine, program:$pr")
                        }
                        programlistener?.onFocusChannelPlayingProgramChanged(line, pr)
                    } else {
                        if (DBG) {
                            Timber.tag("onFocusChannel")
                            Timber.d("notify onFocusChannelPlayingProgramChanged ... ${line.channel?.shortName()} is not current channel ${focusHelper.getCurrentFocusChannel()!!.channel?.shortName()}, ")
                        }
                    }
                } else if (DBG) {
                    Timber.tag("onFocusChannel")
                    Timber.d("notify onFocusChannelPlayingProgramChanged ... channel null")
                }
                notifyItemRangeRemoved(willrmoveid[0], count)
                if (programs.isEmpty()) {
                    Timber.i("${logChannelInfo()} - ${logHandler()} remove $str  channel has no program.")
                } else {
                    if (DBG) {
                        Timber.d("${logChannelInfo()} - ${logHandler()} remove $str  should change program to  current playing item: " + programs[0].displayTitle)
                    }
                }
                Timber.i("will recommend item 0, update recommend icon.")

                // Item 0 is rebound 40 ms after the removal notice, so it shows as the current
                // program with its playing and recommend marks. The runnable goes through
                // uiHandler, so stopUpdate and detachment cancel it too.
                uiHandler.postDelayed({
                    Timber.i("recommend item 0, update recommend icon.")
                    notifyItemChanged(0)
                }, 40)
            } else {
                // When nothing ended, item 0 is still rebound so its time-left text is refreshed.
                notifyItemChanged(0)
            }
        }
    }

    override fun getItemCount(): Int {
        val pr = programs ?: return 0
        return pr.size;
    }

    /**
     * Every item uses the same layout, so one constant view type is returned.
     */
    override fun getItemViewType(position: Int): Int {
        return 2
    }

    /**
     * One tick of the refresh loop started by startUpdate: it filters the list and sends the next
     * empty message after TIME_INDICATOR_UPDATE_INTERVAL. The loop ends on its own once the list
     * is null or empty, because then no new message is sent.
     */
    override fun handleMessage(msg: Message): Boolean {

        if (msg.callback != null) {
            msg.callback.run()
            return true
        }
        if (programs == null || programs!!.size == 0) {
            Timber.i("channel(${channelLine?.channel?.shortName()}), has no program. ")
            return true
        }

        filterProgramWithCurrentTime()
        val sendMessage = uiHandler.obtainMessage()
        uiHandler.sendMessageDelayed(sendMessage, ProgramGuideManager.TIME_INDICATOR_UPDATE_INTERVAL)
        return true;
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
    }

    /**
     * Stores the Program and the holder on the item view so the shared focus and click listeners
     * can find them from the view alone.
     */
    @SuppressLint("NewApi")
    override fun onBindViewHolder(holder: ItemProgramHolder, position: Int) {
        if (programs == null) {
            return
        }
        val program = programs!![position]
        holder.itemView.setTag(R.id.livetv_programs_item_root, program)
        holder.itemView.setTag(R.layout.livetv_programs_item, holder)
        holder.itemView.onFocusChangeListener = this
        holder.itemView.setOnClickListener(this)
        onBind(holder, program)
    }

    /**
     * A click on a later program toggles its reminder. A click on the current program reports it
     * and moves the playing mark to this view. Both paths call onClickProgramItem and need
     * channelLine to be set.
     */
    override fun onClick(it: View?) {
        if (it == null) {
            return
        }

        val program = getViewData(it)
        val holder = getViewHolder(it)

        var isCurrentProgram = program.isCurrentProgram
        if (DBG) {
            Timber.d("isCurrentProgram: " + isCurrentProgram)
        }
        var startTime = it.findViewById<View>(R.id.livetv_programs_item_start_time)
        var playingImg = it.findViewById<View>(R.id.livetv_programs_item_playing) as ImageView
        var iv_now_playing = it.findViewById<View>(R.id.iv_now_playing) as ImageView
        if (!isCurrentProgram) {
            playingImg.visibility = View.GONE
            iv_now_playing.visibility = View.GONE
            // A non-current program at position 0 means the list has fallen behind the clock, so
            // the click only refilters the list and reports an interaction.
            if (holder.absoluteAdapterPosition == 0) {
                Timber.e("click first item,but it not the playing item. filter list.")
                filterProgramWithCurrentTime()
                programlistener?.onHavInteraction(channelLine!!)
                return
            }
            // Before booking, channel info is copied into the program and the channel is cached
            // for history. A failed add is passed to addRemoinderAtSameTime together with the
            // clashing program.
            if (!reminderManager.isProgramRemindered(program)) {
                channelLine?.channel?.let {
                    it.updateChlInfoInProgram(program)
                    program.channelName = it.chlname
                    HistoryManager.getInstance().addCachedChlForHistory(it)
                }
                reminderManager.addProgramReminder(program, object : ReminderManager.IReminderStateUpdate {
                    override fun onAdd(success: Boolean, oldProgram: Program?, newProgram: Program) {
                        if (success) {
                            programlistener?.onRemainderAdded(channelLine, program)
                            updateBookState(holder.itemView.hasFocus(), holder.bookView, program)
                            Toast.makeText(
                                mContext,
                                mContext.getString(R.string.livetv_program_booked_ok, program.title),
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            addRemoinderAtSameTime(oldProgram, program, holder)
                        }
                    }
                })
            } else {
                // Unbooking refreshes the label in the callback whatever the success flag says.
                reminderManager.removeProgramRemender(program, object : ReminderManager.IReminderStateUpdate {
                    override fun onDel(success: Boolean, delProgram: Program) {
                        updateBookState(holder.itemView.hasFocus(), holder.bookView, program)
                    }
                })
            }
            programlistener?.onClickProgramItem(it, program, isCurrentProgram, channelLine!!)
            return
        }

        programlistener?.onClickProgramItem(it, program, isCurrentProgram, channelLine!!)
        if (DBG) {
            Timber.tag("FP")
            Timber.d("on click set playing image: ${program.displayTitle}, p.chl:${channelLine?.channel?.shortName()}")
        }
        // Clicking the current program of another row moves the shared playing mark: the old view
        // is reset, this view becomes staticPlayingItemView, and the item is rebound from its
        // tags.
        if (staticPlayingItemView != it) {
            if (DBG) {
                Timber.tag("FP")
                Timber.d("on click rest set playing image: ${program.displayTitle}, p.chl:${channelLine?.channel?.shortName()}, s.hash: ${staticPlayingItemView?.hashCode() ?: 0}")
            }
            staticPlayingItemView?.let {
                if (DBG) {
                    Timber.tag("FP")
                    Timber.d("on click clear last playing image: ${it.hashCode()}")
                }
                resetPlayingState(it)
            }

            staticPlayingItemView = holder.itemView
            if (DBG) {
                Timber.tag("FP")
                Timber.d("on click  set new playing image: ${staticPlayingItemView?.hashCode() ?: 0}")
            }
            onBind(getViewHolder(it), getViewData(it))
        }
    }

    /**
     * Captures the activity's fragment manager for the replace dialog; mContext must be a
     * FragmentActivity, or the cast throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemProgramHolder {
        val t = System.currentTimeMillis()
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.livetv_programs_item, parent, false)
        val holder = ItemProgramHolder(view)
        Timber.tag("COST")
        Timber.d(" oncrate program adper item:${System.currentTimeMillis() - t}")

        supportFragmentManager = (mContext as FragmentActivity).supportFragmentManager

        return holder
    }

    /**
     * Used only in log lines; it needs channelLine to be set.
     */
    fun logChannelInfo(): String {
        return "-chl:" + channelLine!!.itemBundleId
    }

    fun logHandler(): String {
        return "handler#" + uiHandler.hashCode() + " adapter#" + hashCode()
    }

    /**
     * Clears every queued message and runnable on uiHandler, which stops the refresh loop, the
     * delayed item refresh and any delayed focus request.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        if (DBG) {
            Timber.d( "onDetachedFromRecyclerView  #" + hashCode())
        }
        uiHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Gated by the shared pending line. While another line is pending, items here ignore focus
     * gains unless the pending state is more than 1800 ms old, in which case it is cleared. On the
     * pending line itself, only the current program may take focus, and doing so ends the pending
     * state. If that item loses focus while still pending, the pending state is cleared and focus
     * is requested back.
     */
    override fun onFocusChange(it: View?, hasFocus: Boolean) {
        if (it == null) {
            return
        }

        var f = hasFocus
        Timber.d( "title focus change ... v.hasFocus:" + it.hasFocus() + ".")
        val program = getViewData(it)
        val pending = pendingChannel != null
        val pending_chl_own = ChannelLine.isSameId(pendingChannel, channelLine)
        if (DBG) {
            Timber.tag("FP")
            Timber.d(" program focus change. data:${program.displayTitle}, focus:$f, pending:$pending,  is p-chl:$pending_chl_own")
        }

        if (f) {
            if (pending && pending_chl_own) {
                if (program.isCurrentProgram) {
                    Timber.i("pending channel view gain focus, clear task.")
                    setPendingLine(null)
                    uiHandler.removeCallbacks(delayPendRun)
                } else {
                    Timber.i("Not response focus change, before pending task done.")
                    return
                }
            } else if (pending) {
                Timber.i("Not response focus change for this channel, before pending task done ")
                if (needResetPending()) {
                    Timber.i("reset pending for fix some thing wrong. ")
                    setPendingLine(null)
                    uiHandler.removeCallbacks(delayPendRun)
                } else {
                    return
                }
            }
        } else {
            if (pending && pending_chl_own && program.isCurrentProgram) {
                Timber.i("pending channel view  focus false, ignore this resp.");
                setPendingLine(null)
                uiHandler.removeCallbacks(delayPendRun)
                it.requestFocus()
                return
            }
        }


        // The current program never shows a book label; later programs show it only while focused.
        val book = it.findViewById<View>(R.id.livetv_programs_item_book) as TextView

        if (program.isCurrentProgram) {
            book.visibility = View.GONE
        } else {
            updateBookState(f, book, program)
        }

        // Reports every focus change that got past the gates above, gained or lost, together with
        // the row's line.
        programlistener?.let { listener ->
            Timber.d( " program view focus  state changed.data:" + program.displayTitle + ",curr:" + program.isCurrentProgram + ",hasFocus:" + f + ",  view: " + it)
            listener.onFocusProgramItem(it, program, f, channelLine!!)
        }
    }

    override fun onViewAttachedToWindow(holder: ItemProgramHolder) {
        super.onViewAttachedToWindow(holder)
    }

    override fun onViewDetachedFromWindow(holder: ItemProgramHolder) {
        super.onViewDetachedFromWindow(holder)
    }

    /**
     * Binds the adapter to a new row. Finished programs are removed in place, queued handler work
     * is dropped and all items are rebound. For example, programs 9:00-10:00, 10:00-11:00 and
     * 11:00-12:00 at 10:20 lose the first, pass over the second as running, and stop at the third.
     * A null list leaves programs null and the item count at 0.
     */
    fun setData(line: ChannelLine, programs: MutableList<Program>?, listener: ProgramItemListener) {
        channelLine = line
        val mProgram: MutableList<Program>? = programs?.let {
            val iterator = it.iterator()
            val now = System.currentTimeMillis()
            while (iterator.hasNext()) {
                val next = iterator.next()
                if (next.endTime <= now) {
                    iterator.remove()
                } else if (next.startTime >= now) {
                    break
                }
            }
            return@let it
        }

        this.programs = mProgram
        programlistener = listener
        uiHandler.removeCallbacksAndMessages(null)
        notifyDataSetChanged()
    }

    /**
     * Schedules only the first tick, one interval from now; handleMessage schedules the rest.
     */
    fun startUpdate() {
        if (DBG) {
            Timber.d("${logChannelInfo()} - ${logHandler()} # START UPDATE")
        }
        val message = uiHandler.obtainMessage()
        uiHandler.sendMessageDelayed(message, ProgramGuideManager.TIME_INDICATOR_UPDATE_INTERVAL)
    }

    /**
     * Cancels the refresh loop along with any delayed focus request and delayed item refresh.
     */
    fun stopUpdate() {
        uiHandler.removeCallbacksAndMessages(null)
        if (DBG) {
            Timber.d("${logChannelInfo()} - ${logHandler()} # STOP UPDATE")
        }
    }

    /**
     * Shared by every adapter instance, that is by all rows: one playing item view for the whole
     * guide, and one pending line with the time it was set.
     */
    companion object {
        private const val KEY_IS_RECOMMEND_CHL = "key_recomd_chl"

        val DBG = DebugSwitchs.debugProgramAdapter()

        /**
         * The item view that currently shows the playing mark. onBind and onClick set it, and
         * onBind clears it when this view is rebound for a channel that is not playing.
         */
        var staticPlayingItemView: View? = null
        public fun getPending(): ChannelLine? {
            return pendingChannel
        }

        /**
         * The line whose current-program item should get focus; while it is set, focus gains on
         * other rows are ignored. The timestamp below is 0 when no line is pending.
         */
        private var pendingChannel: ChannelLine? = null
        private var setPendingFocusLineTime: Long = 0

        /**
         * True only when a pending line has been set for more than 1800 ms. For example, if it was
         * set at t, a focus gain at t + 2000 ms clears it, while one at t + 1000 ms is ignored.
         */
        fun needResetPending(): Boolean {
            return (setPendingFocusLineTime > 0) && (System.currentTimeMillis() - setPendingFocusLineTime > 1800)
        }

        /**
         * Removes the playing animation from a view and restores the flag slot from the recommend
         * tag stored in onBind: the slot shows the recommend icon, or is hidden.
         */
        fun resetPlayingState(itemView: View) {
            if (DBG) {
                Timber.tag("FP")
                Timber.d("clear  playing state  ${itemView.hashCode()}")
            }
            val playingImg = itemView.findViewById<View>(R.id.iv_now_playing)
            playingImg.visibility = View.GONE
            val flagImg = itemView.findViewById<View>(R.id.livetv_programs_item_playing)
            val recommendTag = itemView.getRecommendStatusTag()
            if (recommendTag) {
                flagImg.visibility = View.VISIBLE
                (flagImg as ImageView).setImageResource(R.drawable.livetv_programs_item_flag_recommend)
            } else {
                flagImg.visibility = View.GONE
            }
        }

        /**
         * The log line shows the previous timestamp because it runs before the update. Setting
         * null also zeroes the timestamp, so needResetPending returns false.
         */
        fun setPendingLine(channelLine: ChannelLine?) {
            Timber.i("set pending :" + channelLine?.channel?.shortName() + ", time:" + setPendingFocusLineTime)
            pendingChannel = channelLine;
            setPendingFocusLineTime =
                if (channelLine == null) {
                    0
                } else {
                    System.currentTimeMillis()
                }
        }

        /**
         * True only when the shared playing view exists, is tagged with a Program that is still
         * current, and has focus.
         */
        fun isPlayingItemHasFocus(): Boolean {
            if (staticPlayingItemView == null) {
                Timber.i("is playing focus,  s = null")
                return false
            }
            val tag = staticPlayingItemView!!.getTag(R.id.livetv_programs_item_root)
            if (tag == null) {
                Timber.i("is playing focus,  s.tag = null")
                return false
            }
            val p = tag as Program
            if (p.isCurrentProgram) {
                val focus = staticPlayingItemView!!.hasFocus()
                Timber.i("is playing focus,  s.tag.current = true," + p.displayTitle + ", hasFocus:" + focus)
                return focus
            } else {
                Timber.i("is playing focus,  s.tag.current = false " + p.displayTitle)
                return false
            }
        }

        // The recommend flag is stored on the item view under the playing-image id as tag key.
        fun View.setRecommendStatusAsTag(isRecommendChl: Boolean) {
            setTag(R.id.livetv_programs_item_playing, isRecommendChl)
        }

        /**
         * Any tag value other than Boolean true, including no tag, reads as false.
         */
        fun View.getRecommendStatusTag(): Boolean {
            return getTag(R.id.livetv_programs_item_playing) == true
        }
    }

    /**
     * Looks up the item's subviews once per inflated view. updateBookTxt makes the same text
     * choice as updateBookState but leaves visibility alone.
     */
    open class ItemProgramHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title = itemView.findViewById<TextView>(R.id.livetv_programs_item_title)
        val duration = itemView.findViewById<TextView>(R.id.livetv_programs_item_time)
        val startTime = itemView.findViewById<TextView>(R.id.livetv_programs_item_start_time)
        val playingImg = itemView.findViewById<ImageView>(R.id.livetv_programs_item_playing)
        val ivNowPlaying = itemView.findViewById<ImageView>(R.id.iv_now_playing)
        val bookView = itemView.findViewById<TextView>(R.id.livetv_programs_item_book)
        fun updateBookTxt(reminded: Boolean) {
            if (reminded) {
                bookView.setText(R.string.livetv_program_un_book)
            } else {
                bookView.setText(R.string.livetv_program_book)
            }
        }

    }

    // Clears the pending line and moves focus to the given item view.
    open class DelayPending : Runnable {
        /**
         * Set by onBind to the current-program view of the pending line, and reused across posts.
         */
        var itemView: View? = null
        /**
         * Clears the pending line before requesting focus, because requestFocus calls
         * onFocusChange at once and that method would otherwise still see a pending line.
         */
        override fun run() {
            Timber.d("### FOCUS_END,  do focus on program")
            setPendingLine(null)
            itemView?.requestFocus()
        }
    }

    /**
     * Asks whether to replace a clashing reminder. Both buttons dismiss first and then run their
     * callback. Closing with back or outside runs cancel through onCancel; dismiss does not call
     * onCancel, so cancel runs only once.
     */
    class ReplaceOlderBookConfirmation(private val program: Program? = null, private val confirm: () -> Unit = {}, private val cancel: () -> Unit = {}) : DialogFragment() {
        /**
         * The system rebuilds a shown dialog with no arguments. Its callbacks stay with the old
         * adapter, so the rebuilt dialog closes itself.
         */
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            if (program == null) dismissAllowingStateLoss()
        }

        override fun onCancel(dialog: DialogInterface) {
            super.onCancel(dialog)
            this.cancel()
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

            // The message names the clashing program; with no program, the title argument is null.
            val builder = AlertDialog.Builder(context, R.style.BaseDialogThemeNoTitle)
            builder.setMessage(getString(R.string.livetv_book_same_area, program?.title))

            builder.setPositiveButton(R.string.reminder_dialog_btn_yes) { _, _ ->
                dismiss()
                this.confirm.invoke()
            }

            builder.setNegativeButton(R.string.content_exit_cancel) { _, _ ->
                dismiss()
                this.cancel.invoke()
            }
            return builder.create()
        }
    }
}
