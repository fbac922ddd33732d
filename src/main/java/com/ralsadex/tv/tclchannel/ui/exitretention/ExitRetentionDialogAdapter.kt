/*
 * Leanback Presenter that inflates one image card per ExitRetentionDialog.ChannelDataObject and
 * loads its picture with Glide. The source is chosen by channelResultData(). When it is true, the
 * postHorizontalSmall poster URL is used, or a bundled offline drawable if that string is empty.
 * Otherwise the channel's phSmall poster URL is used. Each request is sized to the card view's
 * current width and height and cross-fades in.
 */
package com.ralsadex.tv.tclchannel.ui.exitretention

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
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import imageloader.GlideUtils

class ExitRetentionDialogAdapter : Presenter() {

    /**
     * Captured from the first parent seen in onCreateViewHolder and reused afterward.
     * onBindViewHolder dereferences it with !!, so binding depends on a holder having been created
     * first.
     */
    private var context: Context? = null

    companion object {
        private const val TAG = "ExitRetentionDialogAdapter"
        class ViewHolder(view: View?) : Presenter.ViewHolder(view) {
            /**
             * Null when the view is null or has no retention_image child. Binding asserts it with
             * !!.
             */
            val imageView: ImageView? = view?.findViewById(R.id.retention_image)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
        if (context == null) context= parent?.context
        val inflater = LayoutInflater.from(context)
        val itemView : View = inflater.inflate(R.layout.item_exit_retention, parent, false)

        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder?, item: Any?) {
        // Throws ClassCastException if the holder was not created by this presenter.
        viewHolder as ViewHolder

        // Items of any other type leave the card as it was.
        if(item is ExitRetentionDialog.ChannelDataObject){


                var requestBuilder :RequestBuilder<Drawable>
                if(item.channelResultData()){
                    if(item.postHorizontalSmall.isNotEmpty()){
                        requestBuilder = Glide.with(context!!.applicationContext)
                            .applyDefaultRequestOptions(GlideUtils.getDefaultRequestOption())
                            .load(Constants.getPosterUrl(item.postHorizontalSmall))
                            .optionalCenterCrop()
                            .override(viewHolder.view.width,viewHolder.view.height)
                            .placeholder(R.drawable.placeholder_h)
                            .error(R.drawable.placeholder_error_h)
                    }
                    else {
                        // The offline drawable is fitted with centerInside and has no placeholder
                        // or error image, unlike the two poster branches.
                        requestBuilder =Glide.with(context!!.applicationContext)
                                .applyDefaultRequestOptions(GlideUtils.getDefaultRequestOption())
                                .load(R.drawable.offline_h_w512)
                                .override(viewHolder.view.width,viewHolder.view.height)
                                .centerInside()
                    }

                }else{

                    // An item without a channel returns before any request, so the card keeps its
                    // previous image.
                    val channel = item.channel?:return
                    val ph =  Constants.getPosterUrl(channel.phSmall)
                    requestBuilder = Glide.with(context!!.applicationContext)
                            .applyDefaultRequestOptions(GlideUtils.getDefaultRequestOption())
                            .load(ph)
                            .optionalCenterCrop()
                            .override(viewHolder.view.width, viewHolder.view.height)
                            .placeholder(R.drawable.placeholder_h)
                            .error(R.drawable.placeholder_error_h)
                }

                // The cross-fade applies to whichever of the three branches built the request.
                requestBuilder.transition(DrawableTransitionOptions.withCrossFade())
                    .into(viewHolder.imageView!!)

        }
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder?) {
    }


}
