/*
 * Leanback presenter that creates GuessCard views sharing one listener. It binds Program items
 * into the cards and lets each card clear itself on unbind.
 */
package com.ralsadex.tv.tclchannel.ui.foryou.vod

import android.view.ViewGroup
import androidx.leanback.widget.Presenter
import com.ralsadex.tv.tclchannel.network.model.livetv.Program

class GuessCardPresenter(private var listener: GuessCard.Listener) : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
        val layout = GuessCard(parent.context, listener, null)
        return Presenter.ViewHolder(layout)
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any) {
        val cardView = viewHolder.view as GuessCard
        // Non-Program items are skipped, so a reused card keeps whatever it last showed.
        if (item is Program) {
            cardView.setData(item)
        }
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder?) {
        (viewHolder?.view as GuessCard).unbindViewHolder()
    }

    companion object {
        private const val TAG = "GuessCardPresenter"
    }
}
