/*
 * Receives a channel's refreshed program list from the cache and passes the currently playing
 * program to nextTask. It does so only while the screen is alive and the same channel index is
 * still selected. On success it deep-copies the programs into the channel and the fragment's
 * channelsMap before stamping the playing program. On failure it falls back to the ref's program,
 * then the last of programs, then the fragment's program. Both Ref.ObjectRef parameters are shared
 * with the caller, so writes to them are visible there.
 */
package com.ralsadex.tv.tclchannel.ui.player

import timber.log.Timber
import com.ralsadex.tv.tclchannel.network.model.Channel
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.ui.cache.ChannelManager
import com.ralsadex.tv.tclchannel.ui.cache.ICacheCallBack
import kotlin.jvm.internal.Ref

class PlayingProgramCallback(
    private val channel: Channel,
    private val fragment:LiveTVPlayerFragment<*>,
    private val channelIndex: Int,
    private val playingProgram:Ref.ObjectRef<Program?>,
    private val nextTask:(Program) -> Unit,
    private val programs:Ref.ObjectRef<List<Program>?>
) : ICacheCallBack<Channel> {
    override fun dataOk(picklist: MutableList<out Channel>, list: MutableList<String>?) {
        // Only the first channel of picklist is read. An empty picklist, or one whose first
        // channel has no programs, goes to onFail as ERROR_NO_CHANNEL. A missing playing program
        // goes to onFail as ERROR_NO_PLAYING.
        if(picklist.isNotEmpty()
            && !picklist[0].programs.isNullOrEmpty()){
            val playing = picklist[0].playingProgram
            if(null == playing){
                Timber.w("CHECK ME, get play list ok but playing is null." + picklist[0].programs.last().toShortString() + " ")
                onFail(ChannelManager.ERROR_NO_PLAYING, "no program.")
                return
            }
            Timber.i("getPlayingProgramByIndex  update programs ok.")
            channel.programs = picklist[0].deepCopyProgramList(channel.id!!).toMutableList()

            fragment.channelsMap?.put(channel.id!!, channel.programs)
            // When the channel uses a converted url but the playing program does not, every copied
            // program is marked converted and given the channel's media.
            if(channel.isConvertedUrl){
                if(playing.notConvertedUrl()){
                    for(pp in channel.programs){
                        pp.isConvertedUrl = true
                        pp.media = channel.media
                    }
                }
            }
            Timber.i("getPlayingProgramByIndex  -> $channelIndex  ${fragment.selectChannelIndex}  ${playing.bundleId}  ${playing.id}" )
            // A result that arrives after the selection moved to another index is dropped, so a
            // late reply cannot start the wrong channel.
            if(fragment.isScreenAlive() && channelIndex == fragment.selectChannelIndex){
                // The ref takes playing, stamped with its channel fields, and nextTask receives it.
                playingProgram.element = playing
                playing.let {
                    it.channelId = channel.id
                    it.bundleId = channel.bundleId
                    it.type = "channel"
                }
                nextTask.invoke(playing)
            }else{
                Timber.i("ignore getPlayingProgramByIndex,  maybe  channel index has changed. $channelIndex  ${fragment.selectChannelIndex} ")
            }
        }else{
            Timber.e("FIXME, get play list ,but programs is not invalid. ${channel.bundleId} maybe channel is offline?")
            onFail(ChannelManager.ERROR_NO_CHANNEL, "no channel or no program.")
        }
    }

    override fun onFail(code: Int, msg: String?) {
        Timber.e("FIXME, get play list:" + channel.bundleId + " ,meet error.code" + code + " " + msg)
        if(fragment.isScreenAlive()){
            if(channelIndex == fragment.selectChannelIndex){
                // Fallback order: keep an existing playing program, else take the last of
                // programs, e.g. the third of a three-item list. If both are null, the fragment's
                // program is used, and nextTask is skipped when that is null too.
                if(playingProgram.element == null){
                    playingProgram.element = programs.element?.last()
                    Timber.i("playing is null, use last." + playingProgram.element?.toShortString() + " ")
                }
                var tmpProgram:Program?
                if(playingProgram.element != null){
                    tmpProgram = playingProgram.element!!
                    tmpProgram.channelId = channel.id
                    tmpProgram.bundleId = channel.bundleId
                    tmpProgram.type = "channel"
                    nextTask.invoke(tmpProgram)
                }
                else {
                    tmpProgram = fragment.program
                    Timber.e("getPlayingProgramByIndex: not found, use default. index: " +  channelIndex + ", channel name: " + channel.name + " " + channel.id + ", program title: " + fragment.program?.title + ", " + fragment.program?.channelId)
                    fragment.program?.let {
                        nextTask.invoke(it)
                    }
                    if(fragment.program == null){
                        Timber.i("program and playing and last are all null.")
                    }
                }
            }
        }
    }
}
