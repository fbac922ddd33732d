/*
 * Streams speech audio from an HTTP endpoint into an Android AudioTrack as it downloads.
 * doInBackground builds a TtsRequest from the parameter map or a debug source and hands it to
 * directTtsRequest. That method posts the request as JSON and reads a 44-byte WAV header to pick
 * the sample rate. It then creates and starts the track and writes the rest of the body in chunks
 * until the stream ends. The shared cancel flag is checked between steps; on cancel or error the
 * track is released, and completion is reported from a playback marker callback that also releases
 * the track.
 */
package com.ralsadex.tv.tclchannel.ttsplayer

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack

import timber.log.Timber

import com.google.gson.Gson

import com.ralsadex.tv.tclchannel.Constants
import com.ralsadex.tv.tclchannel.Utils
import com.ralsadex.tv.tclchannel.network.apiservice.RefreshTokenIntercepter
import com.ralsadex.tv.tclchannel.network.apiservice.TCLChannelApiService
import com.ralsadex.tv.tclchannel.network.model.ideo.TtsRequest
import com.ralsadex.tv.tclchannel.ui.DebugSwitchs
import com.ralsadex.tv.tclchannel.ui.ideo.WavHeader

import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor

/**
 * sampleRate starts from the constructor default and is replaced by the WAV header's rate before
 * the track is built; audioFormat is never changed after construction.
 */
class ResembleTtsPlayer(listener: IdeoTtsPlayer.Listener?, private var audioFormat: Int = AudioFormat.ENCODING_PCM_16BIT,
                     private var sampleRate: Int = AUDIO_FREQUENCY): IdeoTtsPlayer(listener) {


    /**
     * Created only in initPlayer, so it stays uninitialized when a request fails or is cancelled
     * before the header is read, which is why releaseAudio checks isInitialized.
     */
    private lateinit var audioTrack: AudioTrack


    /**
     * Set by initPlayer and used both as the track's buffer size and as the base of the read chunk
     * size in directTtsRequest.
     */
    private var minBufferSize = 0

    /**
     * The same value is given to getMinBufferSize and to the track's channel mask, so the buffer
     * size is computed for the configuration the track actually uses.
     */
    private val channelConfig:Int = 2



    /**
     * Reads isCancelled from the given player and logs it; every caller passes this.
     */
    private fun checkCancelFlag(player: ResembleTtsPlayer): Boolean {
        val isCancelled = player.isCancelled
        Timber.i("check cancel flag :" + isCancelled)
        return isCancelled
    }

    /**
     * Reads the current sampleRate, so it must run after the header has been parsed. The track is
     * started at once, and in stream mode each later write is played as it arrives.
     */
    private fun initPlayer() {
        minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat)
        audioTrack = AudioTrack(
                AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build(),
                AudioFormat.Builder().setSampleRate(sampleRate)
                        .setChannelMask(channelConfig)
                        .setEncoding(audioFormat)
                        .build(),
                minBufferSize, AudioTrack.MODE_STREAM,
                AudioManager.AUDIO_SESSION_ID_GENERATE
        )
        audioTrack.play()
        Timber.i("init player.")
    }

    /**
     * Only logs, so a cancelled request sends no listener callback.
     */
    private fun reponseCancel() {
        Timber.i("reponse Cancel ")
    }

    /**
     * Adds nothing to DataInputStream; it only wraps the response body stream for the read loop.
     */
    class TTSInputStream(inputStream: InputStream) : DataInputStream(inputStream)
        {


        }

    /**
     * Runs the whole request and playback on the calling thread and blocks until the body has been
     * fully read or the call is cancelled. The listener gets onTtsFailure on an error;
     * onTaskCompleted comes later from the marker callback.
     */
    fun directTtsRequest(ttsRequest: TtsRequest, url: String) {
        val beginTs = System.currentTimeMillis()
        //获取OkHttp实例

        val logging = HttpLoggingInterceptor()
        // Level NONE makes the logging interceptor pass requests through without logging them.
        logging.level = HttpLoggingInterceptor.Level.NONE


        val client = OkHttpClient.Builder()
                .addInterceptor(RefreshTokenIntercepter.getInstance())
        .addInterceptor(logging)
                .build()


        //获取RequestBody,也就相当于传递的参数
        val jsonString = Gson().toJson(ttsRequest)

        val requestBody: RequestBody = jsonString.toRequestBody("application/json; charset=utf-8".toMediaType())



        val request = Request.Builder()
        request.url(url).method("POST", requestBody)
        // The token type and access token are joined with one space.
        request.header("Authorization", "" + Constants.USER?.tokenType + " " + Constants.USER?.accessToken)

        // header() replaces any earlier value of the same name, so a queryMap entry named
        // Authorization would override the line above.
        for ((key, value) in TCLChannelApiService.queryMap) {
            request.header(key, value)
        }

        val r = request.build()
        // Checked before any network traffic, so a request cancelled early never opens a
        // connection.
        if (checkCancelFlag(this)) {
            reponseCancel()
            return
        }
        var totalRead: Int
        try {
            // use closes the response and its body stream on every exit, including the early
            // returns on cancel.
            client.newCall(r).execute().use { execute ->

            if (execute.isSuccessful && execute.body != null) {
                if (checkCancelFlag(this)) {
                    reponseCancel()
                    return
                }

                // Waits one second after a successful response before reading the body; the cancel
                // flag is checked again after the pause.
                Thread.sleep(1000)
                if (checkCancelFlag(this)) {
                    reponseCancel()
                    return
                }

                Timber.d("### 1- start  create get input stream.")
                val beginCreateStreamTs = System.currentTimeMillis()
                var audioStream = execute.body!!.byteStream()


                var streamInput: TTSInputStream

                // 标准wav头为44字节
                val headerBuffer = ByteArray(44)
                // Returns fewer than 44 bytes only if the stream ends first. In both branches
                // these bytes are already consumed and are not written to the track.
                val headerBytesRead = readFullyUntilEof(audioStream, headerBuffer)
                if (headerBytesRead < headerBuffer.size) {
                    // 不是一个正常的wav,无法从头部获取到 采样率等信息， 只好继续
                    Timber.w("wav header not right!")
                    streamInput = TTSInputStream(audioStream)
                    this.initPlayer()
                } else {
                    val waveHeader: WavHeader = WavHeader.parseWavHeader(headerBuffer)
                    Timber.i("wav header: ${Gson().toJson(waveHeader)}")
                    // Only the sample rate is taken from the header; the encoding and channel
                    // settings stay as configured.
                    sampleRate = waveHeader.sampleRate

                    this.initPlayer()

                    streamInput = TTSInputStream(audioStream)

                    // The toast is posted to the main dispatcher because this code runs on a
                    // background thread.
                    if (DebugSwitchs.debugTtsStreamDownLoadTime()) {
                        CoroutineScope(Dispatchers.Main).launch {
                            Utils.showToast("sampleRate:$sampleRate")
                        }
                    }

                }
                // The track exists by now, so cancelling here must release it.
                if (checkCancelFlag(this)) {
                    releaseAudio()
                    reponseCancel()
                    return
                }

                // For example, a minimum buffer of 4096 bytes gives chunks of 16384 bytes.
                var chunkSize =  minBufferSize * 4

                var totalWritten = 0;

                // Fires when the playback head reaches the marker set after the loop, meaning
                // every written frame has been played.
                audioTrack.setPlaybackPositionUpdateListener(object : AudioTrack.OnPlaybackPositionUpdateListener {
                    override fun onMarkerReached(track: AudioTrack?) {
                        Timber.i("onMarkerReached:  task completed. ")
                        releaseAudio()
                        listener?.onTaskCompleted()
                    }

                    override fun onPeriodicNotification(track: AudioTrack?) {
                        Timber.i("onPeriodicNotification: ")
                    }


                })

                Timber.i("### 2- after  create input stream."+this.hashCode())
                val buffer = ByteArray(chunkSize)
                val isProfiling = DebugSwitchs.debugTtsStreamDownLoadTime()
                val cost = System.currentTimeMillis()
                var tmp = 0L
                // Each pass fills the whole buffer unless the stream ends, so only the last chunk
                // can be short. The loop stops when a read returns 0 bytes at end of stream.
                while (readFullyUntilEof(streamInput, buffer).also { totalRead = it } > 0) {
                    // 播放从inputStream中读到的数据
                    if (checkCancelFlag(this)) {
                        releaseAudio()
                        Timber.i("#2 is isCancelled ...break")
                        reponseCancel()
                        return
                    }
                    if (totalRead < chunkSize) {
                        Timber.i("wang buffer.size${chunkSize}, but real${totalRead} ")
                    }
                    totalWritten += totalRead
                    // Writes only the bytes actually read, so a short last chunk does not replay
                    // stale buffer contents.
                    audioTrack.write(buffer, 0, totalRead)
                    if (isProfiling) {
                        if (tmp > 0) {
                            Timber.i("# interval :${System.currentTimeMillis() - tmp} , read :$totalRead")
                        }
                        tmp = System.currentTimeMillis()
                        // Bytes times 1000 over milliseconds times 1024 gives KiB per second;
                        // 220500 bytes after 5000 ms shows about 43.07.
                        Timber.i("#speed:${(totalWritten * 1000f / ((System.currentTimeMillis() - cost) * 1024.0)).toFloat()}(k/s) total: ")
                    }
                    if (checkCancelFlag(this)) {
                        releaseAudio()
                        Timber.i("#2 is isCancelled ...break")
                        reponseCancel()
                        return
                    }
                }

                // Dividing the byte count by two turns it into two-byte frames; 44100 written
                // bytes set the marker at frame 22050, one second at 22050 Hz.
                val markPos = totalWritten * 1f / 2f
                audioTrack.setNotificationMarkerPosition(markPos.toInt())
                Timber.i("setNotificationMarkerPosition ,pos:$markPos")
                Timber.i("### 3- cost: " + (System.currentTimeMillis() - beginCreateStreamTs))
            } else {
                // A non-success status or a missing body releases any track and reports failure.
                Timber.e("on faill-code " + execute.code + ", " + execute.message)
                releaseAudio()
                listener?.onTtsFailure("tts fail.")
            }
            }


        } catch (e: Exception) {
            // Catches every exception from the request, header parsing, or playback, so callers of
            // this method see only the failure callback.
            Timber.e("on faill; " + e.localizedMessage)
            releaseAudio()
            listener?.onTtsFailure("tts fail.")
        }

    }


    companion object {
        /**
         * Fills the whole array unless the stream ends first.
         */
        fun readFullyUntilEof(inputStream: InputStream, b: ByteArray): Int {
            return readFullyUntilEof(inputStream, b, 0, b.size)
        }

        /**
         * Keeps reading until len bytes arrive or read returns -1, and returns the count. For
         * example, len 44 filled by reads of 30 and then 14 returns 44, while an immediate end of
         * stream returns 0. A len of 0 returns 0 without reading.
         */
        fun readFullyUntilEof(inputStream: InputStream, b: ByteArray, off: Int, len: Int): Int {
            if (len < 0) {
                throw IndexOutOfBoundsException("Length should not be negative")
            }
            var n = 0
            while (n < len) {
                val count = inputStream.read(b, off + n, len - n)
                if (count < 0) {
                    break
                }
                n += count
            }
            return n
        }
    }

    override fun onPreExecute() {
    }
    /**
     * Only the first map is used. Debug type 1 speaks a fixed sample text, type 2 uses the debug
     * text, and any other value uses the text entry. The url entry is required by !!, and a
     * missing key or secret becomes the string "null" through toString.
     */
    override fun doInBackground(vararg params: Map<String, String>): Void? {
        val localTTSParams: Map<String, String> = params[0]
        try {


            var req = TtsRequest()
            val useB = DebugSwitchs.useTtsType()
            if ( useB == 1){
                req.setText("The responsibilities of an organization CEO are set by the organization board of directors or other authority, depending on the organization structure. They can be far-reaching or quite limited, and are typically enshrined in a formal delegation of authority regarding business administration. Typically, responsibilities include being an active decision-maker on business strategy and other key policy issues, leader, manager, and executor. The communicator role can involve speaking to the press and to the public, as well as to the organization management and employees; the decision-making role involves high-level decisions about policy and strategy. The CEO is tasked with implementing the goals, targets and strategic objectives as determined by the board of directors.As an executive officer of the company, the CEO reports the status of the business to the board of directors, motivates employees, and drives change within the organization. As a manager, the CEO presides over the organization day-to-day operations.[5][6][7] The CEO is the person who is ultimately accountable for a company business decisions, including those in operations, marketing, business development, finance, human resources, etc.The use of the CEO title is not necessarily limited to describing the owner or the head of a company. For example, the CEO of a political party is often entrusted with fundraising, particularly for election campaigns")
            } else if (useB == 2) {
                req.setText(DebugSwitchs.getTtsText())
            } else {
                req.setText(localTTSParams.get("text").toString())
            }
                val url = localTTSParams["url"]!!
            req!!.key = localTTSParams!!.get("key").toString()
            req!!.secret = localTTSParams!!.get("secret").toString()
            Timber.i("do tts.req.key:***, req.se:***,  url:${url}")
            this.directTtsRequest(req, url)
        }  catch (e: IOException ){
            e.printStackTrace()
            Timber.e("on faill; " + e)
            listener?.onTtsFailure("tts fail.")
        }
        // The return type is Void, so null is the only possible value.
        return null
    }

    /**
     * Can run more than once, from the marker callback and from the cancel and error paths. Any
     * exception from stop is logged, and release still runs in finally.
     */
    override fun releaseAudio() {
        Timber.i("try release audio.")
        if (this::audioTrack.isInitialized) {
            try {
                Timber.i("release audio.")
                audioTrack.stop()
            } catch (ee: Exception) {
                Timber.i("stop audio meet exception.")
            } finally {
                audioTrack.release()
            }
        }
    }



}



/**
 * Audio parameter set company resemble
 */
private const val AUDIO_FREQUENCY = 22050
