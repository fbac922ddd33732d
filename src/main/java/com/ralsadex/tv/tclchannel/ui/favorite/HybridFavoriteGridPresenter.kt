/*
 * Leanback presenter that inflates card_favorite_hybrid_view and fills its image with Glide
 * according to the bound HybridObject. An offline item gets a fixed local drawable; a channel or
 * program gets its poster URL from Constants.getPosterUrl, with placeholder and error drawables.
 * Items that are not a HybridObject leave the card untouched.
 */
package com.ralsadex.tv.tclchannel.ui.favorite

import imageloader.GlideUtils

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.leanback.widget.Presenter

import com.bumptech.glide.Glide
import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.Constants

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions


open class HybridFavoriteGridPresenter : Presenter() {
    /**
     * Taken from the first parent view group and kept for all later cards. Loads use its
     * application context, so they are not bound to an activity's lifecycle.
     */
    private var context: Context? = null

    override fun onCreateViewHolder(viewGroup: ViewGroup?): Companion.ViewHolder {
        if (context == null) {
            context = viewGroup?.context
        }
        val view =
            LayoutInflater.from(context)
                .inflate(R.layout.card_favorite_hybrid_view, viewGroup, false)
        return Companion.ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder?, item: Any?) {
        val hybrid = item as? FavoriteFragment.HybridObject
        if (hybrid != null) {
            val holder = viewHolder as Companion.ViewHolder
            // The offline image is sized to 512x288 and fitted with centerInside, unlike the
            // poster loads, which crop.
            if (hybrid.isOfflineItem) {
                Glide
                    .with(context!!.applicationContext)
                    .applyDefaultRequestOptions(GlideUtils.getDefaultRequestOption())
                    .load(R.drawable.offline_h_w512)
                    .override(512, 288)
                    .centerInside()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.imageView!!)
            }
            // If an item has both a channel and a program, both loads target the same ImageView.
            // Glide replaces the earlier request on a target, so the program poster is the one
            // shown.
            val channel = hybrid.channel
            if (channel != null) {
                val imgUrl = Constants.getPosterUrl(channel.phSmall)
                Glide
                    .with(context!!.applicationContext)
                    .applyDefaultRequestOptions(GlideUtils.getDefaultRequestOption())
                    .load(imgUrl)
                    .optionalCenterCrop()
                    .placeholder(R.drawable.placeholder_h)
                    .error(R.drawable.placeholder_error_h)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.imageView!!)
            }
            val program = hybrid.program
            if (program != null) {
                val imgUrl = Constants.getPosterUrl(program.phSmall)
                Glide
                    .with(context!!.applicationContext)
                    .applyDefaultRequestOptions(GlideUtils.getDefaultRequestOption())
                    .load(imgUrl)
                    .optionalCenterCrop()
                    .placeholder(R.drawable.placeholder_h)
                    .error(R.drawable.placeholder_error_h)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.imageView!!)
            }
        }
    }

    /**
     * Nothing is cleared on unbind; the next bind's Glide load replaces whatever the view still
     * shows.
     */
    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder?) {}

    companion object {
        private const val TAG = "HybridFavoriteGridPresenter"

        /**
         * imageView is nullable because the view itself may be null. Each bind dereferences it
         * with !!, so the layout must contain favorite_image.
         */
        class ViewHolder(view: View?) : Presenter.ViewHolder(view) {
            val imageView: ImageView? = view?.findViewById(R.id.favorite_image)
        }
    }
}
