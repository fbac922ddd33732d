package com.ralsadex.tv.tclchannel.ui.favorite

import ac.g_2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.leanback.widget.Presenter

import com.bumptech.glide.Glide
import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.Constants

import l3.c_2

import s3.e_2

open class HybridFavoriteGridPresenter : Presenter() {
    private var context: Context? = null

    override fun onCreateViewHolder(viewGroup: ViewGroup?): Companion.ViewHolder {
        // The context is taken from the first parent only and reused for every later holder.
        if (context == null) {
            context = viewGroup?.context
        }
        val view =
            LayoutInflater.from(context)
                .inflate(R.layout.card_favorite_hybrid_view, viewGroup, false)
        return Companion.ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder?, item: Any?) {
        // Items that are not a HybridObject are left unbound.
        val hybrid = item as? FavoriteFragment.HybridObject
        if (hybrid != null) {
            val holder = viewHolder as Companion.ViewHolder
            // Offline items show a fixed local image sized 512 by 288 instead of a poster.
            if (hybrid.isOfflineItem) {
                Glide
                    .with(context!!.applicationContext)
                    .a(g_2.f() as e_2)
                    .load(R.drawable.offline_h_w512)
                    .override(512, 288)
                    .b()
                    .transition(c_2.b())
                    .into(holder.imageView!!)
            }
            val channel = hybrid.channel
            if (channel != null) {
                val imgUrl = Constants.getPosterUrl(channel.phSmall)
                Glide
                    .with(context!!.applicationContext)
                    .a(g_2.f() as e_2)
                    .load(imgUrl)
                    .j()
                    .s(R.drawable.placeholder_h)
                    .i(R.drawable.placeholder_error_h)
                    .transition(c_2.b())
                    .into(holder.imageView!!)
            }
            // Each branch loads into the same image view, so when several apply the last one wins:
            // program over channel over the offline image.
            val program = hybrid.program
            if (program != null) {
                val imgUrl = Constants.getPosterUrl(program.phSmall)
                Glide
                    .with(context!!.applicationContext)
                    .a(g_2.f() as e_2)
                    .load(imgUrl)
                    .j()
                    .s(R.drawable.placeholder_h)
                    .i(R.drawable.placeholder_error_h)
                    .transition(c_2.b())
                    .into(holder.imageView!!)
            }
        }
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder?) {}

    companion object {
        private const val TAG = "HybridFavoriteGridPresenter"

        class ViewHolder(view: View?) : Presenter.ViewHolder(view) {
            val imageView: ImageView? = view?.findViewById(R.id.favorite_image)
        }
    }
}
