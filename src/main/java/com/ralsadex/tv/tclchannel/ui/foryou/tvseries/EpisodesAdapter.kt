/*
 * Shows one numbered button per episode and passes focus gains and clicks to optional listeners
 * along with the position. Each bind also reads the episode's progress from the VodEntity on a
 * background coroutine. When that progress is 100, the button is marked selected, and this change
 * is made back on the main thread.
 */
package com.ralsadex.tv.tclchannel.ui.foryou.tvseries

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.ui.foryou.utils.VodEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EpisodesAdapter constructor(
    private val context: Context,
    private val episodesList: ArrayList<Program>,
    private val vodEntity: VodEntity
) : RecyclerView.Adapter<EpisodesAdapter.EpisodeHolder>() {

    /**
     * Each position reports its own view type, so a recycled holder is only reused by the row at
     * that same position; for example, position 3 gets type 3.
     */
    override fun getItemViewType(position: Int): Int = position

    override fun getItemCount(): Int = if (episodesList.isEmpty()) {
        0
    } else {
        episodesList.size
    }

    override fun onBindViewHolder(holder: EpisodeHolder, position: Int) {
        // This is reset first so that a reused holder does not show the previous bind's selected
        // state while progress loads.
        holder.tvEpisode.isSelected = false
        // The label is 1-based, so position 0 shows "1".
        holder.tvEpisode.text = "${position + 1}"
        holder.tvEpisode.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                // Only focus gains are forwarded. The listener is read when the event happens, so
                // one set after binding still receives events.
                onFocusChangeListener?.onFocusChange(view, hasFocus, position)
            }
        }
        holder.tvEpisode.setOnClickListener {
            onClickItemListener?.onClickItem(it, position)
        }
        // The progress lookup runs on Default. Only the view update at the end moves to Main.
        GlobalScope.launch(Dispatchers.Default) {
            val currentProgress = vodEntity?.getProgress(episodesList[position])
            withContext(Dispatchers.Main) {
                // Only exactly 100 marks the episode as selected; 99 or a null result leaves it
                // unselected.
                holder.tvEpisode.isSelected = currentProgress == 100
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpisodeHolder {
        return EpisodeHolder(
            LayoutInflater.from(context).inflate(R.layout.layout_episodes, parent, false)
        )
    }

    /* interface for click item */
    private var onClickItemListener: OnClickItemListener? = null

    /**
     * Receives the clicked view and its adapter position.
     */
    interface OnClickItemListener {
        fun onClickItem(v: View, position: Int)
    }

    /**
     * Replaces any earlier listener. Until this is called, clicks do nothing.
     */
    fun setOnClickItemListener(listener: OnClickItemListener) {
        onClickItemListener = listener
    }
    /* interface for click item */

    /* interface for focus item */
    private var onFocusChangeListener: OnFocusChangeListener? = null

    /**
     * This is called only when an episode gains focus, so isFocus is always true.
     */
    interface OnFocusChangeListener {
        fun onFocusChange(v: View, isFocus: Boolean, position: Int)
    }

    fun setOnFocusChangeListener(listener: OnFocusChangeListener) {
        onFocusChangeListener = listener
    }
    /* interface for focus item */

    class EpisodeHolder constructor(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        val tvEpisode: TextView = itemView.findViewById(R.id.tv_episode)
    }

    companion object {
        private val TAG = EpisodesAdapter::class.java.simpleName
    }
}
