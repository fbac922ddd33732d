/*
 * Binds the Cell items of a Line to HomeCard views. Each view holder gets a new HomeCard, and a
 * full bind passes the Line, the Cell and the lifecycle owner to the card. Unbinding releases the
 * card. A payload bind can refresh only the continue-watching progress instead of rebinding the
 * whole card.
 */
package com.ralsadex.tv.tclchannel.ui.foryou.home

import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.leanback.widget.Presenter
import com.ralsadex.tv.tclchannel.network.model.homepage.Cell
import com.ralsadex.tv.tclchannel.network.model.homepage.Line

/**
 * A [Presenter] that shows the [Cell] items of a [Line] as [HomeCard] views.
 */
class HomeCardPresenter(
    private var line: Line,
    private var viewLifecycleOwner: LifecycleOwner
) : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        return ViewHolder(HomeCard(parent.context, null))
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        val card = viewHolder.view as HomeCard
        // Items that are not a Cell are skipped, so setData is not called for them.
        if (item is Cell) {
            card.setData(line, item, viewLifecycleOwner)
        }
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        val card = viewHolder.view as HomeCard
        card.unbindViewHolder()
    }

    /**
     * If any payload equals PAYLOAD_UPDATE_CONTINUE_PROGRESSS and the view is a HomeCard, only
     * updateContinueProgress runs and the method returns at once. Any other case, including null
     * or empty payloads, falls through to a full bind.
     */
    override fun onBindViewHolder(
        viewHolder: ViewHolder?,
        item: Any?,
        payloads: MutableList<Any>?
    ) {
        if (payloads.isNullOrEmpty()) {
            // call full bind if payloads are empty
            super.onBindViewHolder(viewHolder, item, payloads)
            return
        }

        payloads.forEach { payload ->
            if (payload == PAYLOAD_UPDATE_CONTINUE_PROGRESSS && viewHolder?.view is HomeCard) {
                (viewHolder.view as HomeCard).updateContinueProgress(item as Cell)
                return
            }
        }

        super.onBindViewHolder(viewHolder, item, payloads)
    }

    companion object {

        private val TAG = HomeCardPresenter::class.java.simpleName
        /**
         * Each payload is compared with this value using ==, so a sender must pass a Long equal to
         * 100. An Int 100 is not equal and would cause a full bind instead.
         */
        val PAYLOAD_UPDATE_CONTINUE_PROGRESSS = 100L
    }
}
