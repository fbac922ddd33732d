/*
 * Leanback presenter that creates FilmEndCard views. It hands each card the same selection
 * listener and fills cards from Program items. Unbinding is delegated to the card itself.
 */
package com.ralsadex.tv.tclchannel.ui.foryou.vod

import android.view.ViewGroup
import androidx.leanback.widget.Presenter
import com.ralsadex.tv.tclchannel.network.model.livetv.Program

class FilmEndPresenter(private var listener: FilmEndCard.OnItemSelectedListener) :
    Presenter() {
    override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
        return Presenter.ViewHolder(
            FilmEndCard(parent.context, listener, null)
        )
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any) {
        val card = viewHolder.view as FilmEndCard
        // Items that are not a Program leave the recycled card showing its previous data.
        if (item is Program) {
            card.setData(item)
        }
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder?) {
        (viewHolder?.view as FilmEndCard).unbindViewHolder()
    }

    companion object {
        private const val TAG = "FilmEndPresenter"
    }
}
