/*
 * Fetches a channel's detail by bundle id with a suspend API call and stores the first returned
 * channel in the fragment's channelFetchFromProgram; a failed response or exception is only
 * logged.
 */
package com.ralsadex.tv.tclchannel.ui.player

import timber.log.Timber
import com.ralsadex.tv.tclchannel.network.apiservice.NetworkUtils
import com.ralsadex.tv.tclchannel.network.apiservice.TCLChannelApiService
import com.ralsadex.tv.tclchannel.network.model.Channel
import retrofit2.Response

suspend fun LiveTVPlayerFragment<*>.getChannelDetail(id:String){
    try {
        val detailRsp:Response<List<Channel>> = NetworkUtils.tclChannelApiService.getChannelDetailSuspend(
            bundleIds = id
        )

        if(detailRsp.isSuccessful){
            val channelList = detailRsp.body()
            Timber.e("getChannelDetail -> $channelList   $id")
            // An empty list logs and dumps the common map, leaving channelFetchFromProgram
            // unchanged; a null body goes to the else branch and sets it to null.
            if(channelList != null && channelList.isEmpty()){
                Timber.e("get channel detail failed  $id")
                TCLChannelApiService.printCommMap()
            }else{
                channelFetchFromProgram = channelList?.get(0)
            }
        }else{
            Timber.e("get channel detail failed  $id")
        }
    }catch (ex:Exception){
        Timber.e("get channel detail ex: $ex")
    }
}
