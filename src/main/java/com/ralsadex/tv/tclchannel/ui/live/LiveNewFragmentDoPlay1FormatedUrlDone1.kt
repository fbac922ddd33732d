/*
 * Callback for a stream URL response that copies the converted stream URL and VAST URLs into the
 * program. It does so only when the program's URL is not yet converted and the response reports a
 * conversion.
 */
package com.ralsadex.tv.tclchannel.ui.live

import timber.log.Timber
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.network.model.macro.StreamUrlResponse

internal class LiveNewFragmentDoPlay1FormatedUrlDone1(private val program: Program)
    : (StreamUrlResponse) -> Unit {

    override fun invoke(resp: StreamUrlResponse) {
        Timber.tag(LiveNewFragment.TAG)
        Timber.i("doPlay(), formatedUrlDone.")

        if (program.notConvertedUrl() && resp.hasConvert) {
            program.convertedUrl = true
            program.media = resp.streamUrl
            program.vast_urls = resp.vastUrls
        }
    }
}
