/*
 * Handles the server's channel response for a channel chosen in search, and starts playback if the
 * user is still on that channel. On success it takes the first returned channel and passes the
 * current time to filterStartTime. It copies the channel's media onto the channel's first program.
 * It then caches the channel in ChannelManager and HistoryManager, and hands it to
 * postChannelResponse on the UI thread. That method starts the channel activity only if the
 * fragment's focused channel still matches. An empty result, a missing channel or program, or a
 * detached fragment ends in a log line or an error toast.
 */
package com.ralsadex.tv.tclchannel.ui.search

import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import timber.log.Timber
import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.network.model.Channel
import com.ralsadex.tv.tclchannel.player.HistoryManager
import com.ralsadex.tv.tclchannel.ui.cache.ChannelManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * channelId and reqStringData are used only in log messages; reqStringData needs at least two
 * entries, because indices 0 and 1 are read when an empty result is logged.
 */
class EpgResponseCallback(
    private val channelId: String, private val reqStringData: List<String>,
    private val fragment: SearchFragment
) : Callback<List<Channel>> {
    /**
     * A network failure is only logged as a warning; no toast is shown and no fragment state
     * changes.
     */
    override fun onFailure(call: Call<List<Channel>>, e: Throwable) {
        Timber.w("get epg fail. " + e.localizedMessage)
    }

    override fun onResponse(call: Call<List<Channel>>, response: Response<List<Channel>>) {
        if (response.isSuccessful) {
            val list: MutableList<Channel>? =
                response.body() as MutableList<Channel>?
            if (list.isNullOrEmpty()) {
                Timber.e(
                    "get channel with id fail. " + channelId + ": " +
                            reqStringData[0] + '-' + reqStringData[1] + ' '
                )
                return
            }
            // Only the first channel of the response is used; any others are ignored.
            val channel: Channel? = list.first()

            // A null channel also counts as empty here, because the safe call yields null and
            // isNullOrEmpty is true for null.
            if (channel?.programs.isNullOrEmpty()) {
                Timber.e(
                    "get channel.programs  fail. " + channelId + ": " +
                            reqStringData[0] + '-' + reqStringData[1] + ' '
                )
                return
            }

            // Both calls run before the first program is taken, so program is the first entry of
            // whatever list these calls leave behind.
            channel?.filterStartTime(System.currentTimeMillis())
            channel?.updateForApiProgramlistByChannelIds()
            val program = channel?.programs?.let { it.first() }

            if (channel != null && program != null) {
                channel.media?.let {
                    // A mismatch between the channel's media and the program's media is only
                    // logged; the next step still makes the channel's value win.
                    if (it != program.media) {
                        Timber.e("channel. url not same with program! chl:" + channel.bundleId)
                        Timber.tag("MEDIA")
                        Timber.d("channel.url: " + channel.media + ", media:" + program.media + "  ")
                        Timber.tag("MEDIA")
                        Timber.d("### " + call.request().url + "  ")
                    }
                }

                // The program's media is replaced only when the channel has non-empty media,
                // otherwise the program keeps its own.
                if (!TextUtils.isEmpty(channel.media))
                    program.media = channel.media

                // The channel is cached before the hop to the UI thread, so it is stored even if
                // the fragment later drops the result.
                ChannelManager.instance.addItem(channel, false)
                HistoryManager.getInstance().addCachedChlForHistory(channel)

                // The return inside this let leaves onResponse, so the toast below is reached only
                // when the channel or program is null or the fragment has no activity.
                fragment.activity?.let { activity ->
                    activity.runOnUiThread {
                        postChannelResponse(
                            fragment,
                            channel
                        )
                    }
                    return
                }
            }

            // No playable program, or the fragment is no longer attached to an activity
            Timber.tag(SearchFragment.TAG)
            Timber.e("get search empty channel exception")
            // With no context, as in a detached fragment, the failure is only logged.
            fragment.context?.let { context ->
                Toast.makeText(
                    context,
                    context.getString(R.string.string_favorite_channel_play_error),
                    Toast.LENGTH_LONG
                ).show()
            }
        } else {
            // A non-2xx response is only logged; the user gets no toast.
            Timber.e("EPG API error")
        }
    }

    companion object {
        /**
         * The fetched channel's first program is compared with the fragment's focused channel; if
         * focus moved to another channel while the request ran, an error toast is shown instead.
         * On a match, the focused channel, not the fetched one, is turned into a program by
         * Channel.toProgram. requireContext needs the fragment to be attached.
         */
        fun postChannelResponse(
            fragment: SearchFragment,
            channel: Channel
        ) {
            if (fragment.mCurrentFocusedChannel?.bundleId != channel.programs.first().bundleId) {
                Timber.tag(SearchFragment.TAG)
                Timber.e("get search empty channel error")
                Toast.makeText(
                    fragment.requireContext(),
                    fragment.requireContext().getString(R.string.string_favorite_channel_play_error),
                    Toast.LENGTH_LONG
                ).show()
            } else {
                fragment.mCurrentFocusedChannel?.let {
                    // When toProgram returns null, nothing is started and no error is shown.
                    Channel.toProgram(it)?.let { program ->
                        fragment.startChannelActivity(
                            program
                        )
                    }
                }
            }
            // This log runs on both branches, whether or not a channel was started.
            Log.i(SearchFragment.TAG,
                "onItemClicked: mChannelProgram" + fragment.mChannelProgram
            )
        }
    }
}
