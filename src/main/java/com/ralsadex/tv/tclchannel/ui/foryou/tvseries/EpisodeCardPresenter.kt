/*
 * Shows Program items as EpisodeCard views in a leanback row. Every card is built with the single
 * listener given to the presenter. Binding sets the card's program and unbinding releases the
 * card.
 */
package com.ralsadex.tv.tclchannel.ui.foryou.tvseries

import android.view.ViewGroup
import androidx.leanback.widget.Presenter
import com.ralsadex.tv.tclchannel.network.model.livetv.Program

class EpisodeCardPresenter(private var listener: EpisodeCard.Listener) :
    Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        return ViewHolder(EpisodeCard(parent.context, listener, null))
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        val card = viewHolder.view as EpisodeCard
        // Items that are not a Program are skipped, so setProgram is not called for them.
        if (item is Program) {
            card.setProgram(item)
        }
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder?) {
        val card = viewHolder?.view as EpisodeCard
        card.unbindViewHolder()
    }

    companion object {
        private val TAG = EpisodeCardPresenter::class.java.simpleName
    }
}
