/*
 * Fills each search-grid card with one image loaded through Glide. onCreateViewHolder inflates the
 * card layout and keeps the first parent's context, which every bind needs to reach the
 * application context. A search result loads its small horizontal poster, or a bundled offline
 * image when the poster name is empty. Any other item loads its channel poster and then its
 * program poster into the same view. Items of other types are left unbound.
 */
package com.ralsadex.tv.tclchannel.ui.search

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.leanback.widget.Presenter

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.Constants

import imageloader.GlideUtils

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

class SearchGridPresenter : Presenter() {

    companion object {
        private const val TAG = "SearchGridPresenter"

        /**
         * Looks up the image view once per holder; it is null if the view is null or lacks
         * R.id.favorite_image, and every bind path dereferences it with !!.
         */
        class ViewHolder(view: View?) : Presenter.ViewHolder(view) {
            val imageView: ImageView? = view?.findViewById<ImageView>(R.id.favorite_image)
        }
    }

    /**
     * Set by the first onCreateViewHolder and never replaced; binds dereference it with !!, so a
     * create must come before any bind.
     */
    private var context: Context? = null


    override fun onCreateViewHolder(parent: ViewGroup?): Companion.ViewHolder {
        if (context == null) {
            context = parent?.context
        }

        val cardView = LayoutInflater.from(context).inflate(R.layout.card_search_view, parent, false)

        return Companion.ViewHolder(cardView)
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder?, item: Any?) {
        if (item is SearchFragment.VodAndChannelDataObject) {
            val holder = viewHolder as Companion.ViewHolder
            if (item.isSearchResultData) {
                val requestBuilder: RequestBuilder<Drawable>
                // An empty poster name selects the bundled offline image, fitted with centerInside
                // instead of cropped, with no placeholder or error image.
                if (item.posterHorizontalSmall.isNotEmpty()) {
                    val url = Constants.getPosterUrl(item.posterHorizontalSmall)
                    val requestManager = Glide.with(context!!.applicationContext)
                    // Glide.with on the application context gives the app-wide request manager, so
                    // these defaults are applied to that shared manager on every bind.
                    requestManager.applyDefaultRequestOptions(GlideUtils.getDefaultRequestOption())
                    // The decode is sized to the card's current width and height; placeholder_h
                    // shows while loading and placeholder_error_h if the URL fails.
                    requestBuilder =
                        (requestManager
                            .load(url)
                            .optionalCenterCrop() as RequestBuilder<Drawable>).override(holder.view.width, holder.view.height)
                            .placeholder(R.drawable.placeholder_h)
                            .error(R.drawable.placeholder_error_h) as RequestBuilder<Drawable>
                } else {
                    val requestManager = Glide.with(context!!.applicationContext)
                    requestManager.applyDefaultRequestOptions(GlideUtils.getDefaultRequestOption())
                    requestBuilder =
                        (requestManager
                            .load(R.drawable.offline_h_w512)
                            .override(holder.view.width, holder.view.height) as RequestBuilder<Drawable>)
                            .centerInside() as RequestBuilder<Drawable>
                }

                // Both result branches end here: a cross-fade from the placeholder, then the load
                // into the card's image view, replacing any earlier request on it.
                requestBuilder.transition(DrawableTransitionOptions.withCrossFade())
                requestBuilder.into(holder.imageView!!)
            } else {
                val channel = item.channel
                if (channel != null) {
                    val channelUrl = Constants.getPosterUrl(channel.phSmall)
                    val requestManager = Glide.with(context!!.applicationContext)
                    requestManager.applyDefaultRequestOptions(GlideUtils.getDefaultRequestOption())
                    val channelRequest = (requestManager
                        .load(channelUrl)
                        .optionalCenterCrop() as RequestBuilder<Drawable>)
                        .override(holder.view.width, holder.view.height)
                        .placeholder(R.drawable.placeholder_h)
                        .error(R.drawable.placeholder_error_h) as RequestBuilder<Drawable>
                    channelRequest.transition(DrawableTransitionOptions.withCrossFade())
                    channelRequest.into(holder.imageView!!)
                }
                // A missing channel or program is skipped; when both exist, this second into() on
                // the same view replaces the channel request, so the program poster is shown.
                val program = item.program
                if (program != null) {
                    val programUrl =  Constants.getPosterUrl(program.phSmall)
                    val requestManager = Glide.with(context!!.applicationContext)
                    requestManager.applyDefaultRequestOptions(GlideUtils.getDefaultRequestOption())
                    val programRequest = (requestManager
                        .load(programUrl)
                        .optionalCenterCrop() as RequestBuilder<Drawable>)
                        .override(holder.view.width, holder.view.height)
                        .placeholder(R.drawable.placeholder_h)
                        .error(R.drawable.placeholder_error_h) as RequestBuilder<Drawable>
                    programRequest.transition(DrawableTransitionOptions.withCrossFade())
                    programRequest.into(holder.imageView!!)
                }
            }
        }

    }

    /**
     * Nothing is released; a pending load stays on the image view until the next bind of that card
     * replaces it.
     */
    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder?) {

    }

}
