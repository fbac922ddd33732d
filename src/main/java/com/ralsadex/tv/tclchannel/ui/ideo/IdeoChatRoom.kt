/*
 * Connects chat-room events from XmppManager to a UI Listener, and runs question-answer requests
 * over Retrofit and text-to-speech playback for the focused character. Setting ideoQna fills in
 * characters and picks the first character when none is focused. qna and tts read their endpoint
 * URLs from ideoQna and their key and secret from character, so both must be set first. Each tts
 * call builds a new player and stores it in ideoTtsPlayer until completion, failure or stopTts
 * clears it. The stored movie and position feed the voice-input analytics event.
 */
package com.ralsadex.tv.tclchannel.ui.ideo

import timber.log.Timber
import com.ralsadex.tv.tclchannel.Constants
import com.ralsadex.tv.tclchannel.IdeoApp
import com.ralsadex.tv.tclchannel.Utils
import com.ralsadex.tv.tclchannel.analytics.events.VoiceInput
import com.ralsadex.tv.tclchannel.network.apiservice.NetworkUtils
import com.ralsadex.tv.tclchannel.network.model.ideo.Characters
import com.ralsadex.tv.tclchannel.network.model.ideo.IdeoMovie
import com.ralsadex.tv.tclchannel.network.model.ideo.IdeoQna
import com.ralsadex.tv.tclchannel.network.model.ideo.QnaRequest
import com.ralsadex.tv.tclchannel.network.model.ideo.QnaResponse
import com.ralsadex.tv.tclchannel.network.model.ideo.XmppMessage
import com.ralsadex.tv.tclchannel.ttsplayer.ElevenLabsTtsPlayer
import com.ralsadex.tv.tclchannel.ttsplayer.IdeoTtsPlayer
import com.ralsadex.tv.tclchannel.ttsplayer.ResembleTtsPlayer
import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class IdeoChatRoom : XmppManager(), IdeoTtsPlayer.Listener {
    companion object {
        private const val TAG = "IdeoChatRoom"
    }
    /**
     * Playback position set by setPosition and reported as a decimal string in the voice-input
     * event, so 12345 becomes "12345".
     */
    private var position = 0L

    /**
     * Set to true by the first user connect request and never set back to false in this class.
     */
    private var connected = false
    /**
     * Player of the latest tts call, kept so that stopTts can cancel its audio.
     */
    private var ideoTtsPlayer: IdeoTtsPlayer? = null
    private var ideoMovie: IdeoMovie? = null
    /**
     * Callbacks the UI implements; every call goes through the nullable listener, so events are
     * dropped while none is set.
     */
    interface Listener {
        fun onUserConnectReq(user: String)
        fun onUserTalkStartInd(character: String)
        fun onUserTalkInd(question: String)
        fun onQnaData()
        fun onQnaIndFail(cid: Long, question: String, error: String)
        fun onQnaInd(answer: String, cid: Long)
        fun onTtsEnd()
        fun onTtsFail(error: String?)
        fun onSwitchCharacter(character: String)
        fun onUseRemoteControl()
    }

    var listener: Listener? = null

    var character: Characters? = null

    /**
     * The setter calls sendSceneDataInd after each assignment, including an assignment of null.
     */
    var characters: List<Characters>? = null
        set(value) {
            field = value
            sendSceneDataInd()
        }

    /**
     * The setter first copies the character list, then keeps the current character if one is set
     * and otherwise focuses the first entry. A null or empty list leaves character null. onQnaData
     * fires last, so the listener sees the updated fields.
     */
    var ideoQna: IdeoQna? = null
        set(value) {
            field = value
            characters = field?.characters
            if (character == null) {
                character = field?.characters?.getOrNull(0)
            }
            Timber.d(TAG, "ideo-qna-char-resp: ${Gson().toJson(value)}")
            listener?.onQnaData()
        }

    private fun setTtsPlayer(ttsPlayer: IdeoTtsPlayer?) {
        ideoTtsPlayer = ttsPlayer
    }

    override fun onChatacterSwithInd(character: String) {
        listener?.onSwitchCharacter(character)
    }

    /**
     * Playback finished: reports USER_TTS_RSP, tells the listener, then drops the player so a
     * later stopTts has nothing to cancel.
     */
    override fun onTaskCompleted() {
        Timber.i("onTaskCompleted")
        sendIdeoMessage(XmppMessage.MessageType.USER_TTS_RSP)
        listener?.onTtsEnd()
        ideoTtsPlayer = null
    }

    /**
     * Same sequence as completion, but with USER_TTS_ERR and the error text passed to
     * sendIdeoMessage and the listener.
     */
    override fun onTtsFailure(error: String?) {
        Timber.i("onTtsFailure")
        sendIdeoMessage(XmppMessage.MessageType.USER_TTS_ERR, error)
        listener?.onTtsFail(error)
        ideoTtsPlayer = null
    }

    private fun sendCharacterFocusedInd() {
    }

    fun sendUserConnectRsp(user: String) {
    }

    fun sendSceneDataInd() {
    }

    fun sendIdeoMessage(type: XmppMessage.MessageType, error: String? = null) {
    }

    fun setCharacterFocused(character: Characters) {
        this.character = character
        sendCharacterFocusedInd()
    }

    /**
     * Searches Constants.ideoChatRoom.characters, not this instance's list, and the first match
     * wins. For example, with characters "a" and "b", passing "b" focuses b, while passing "c" or
     * having a null list leaves the focus unchanged.
     */
    fun setCharacterId(character: String) {
        var found: Characters? = null
        val characters = Constants.ideoChatRoom.characters
        if (characters != null) {
            for (c in characters) {
                if (c.character == character) {
                    found = c
                    break
                }
            }
        }
        if (found != null) {
            this.character = found
        }
    }

    override fun onUserConnectReq(user: String) {
        connected = true
        listener?.onUserConnectReq(user)
    }

    override fun onUserTalkInd(question: String) {
        listener?.onUserTalkInd(question)
    }

    override fun onUserTalkStartInd(character: String) {
        listener?.onUserTalkStartInd(character)
    }

    fun useRemoteControl() {
        listener?.onUseRemoteControl()
    }

    /**
     * USER_QNA_REQ is sent before any check, so it goes out even when no request follows. The cid
     * is not used in the request and is only handed back in the callbacks.
     */
    fun qna(text: String, cid: Long) {
        Timber.tag(TAG)
        Timber.d("qna: $text")
        sendIdeoMessage(XmppMessage.MessageType.USER_QNA_REQ, text)
        character?.qna?.let {
            if (ideoQna?.qna == null || ideoQna?.qna?.isEmpty() == true) {
                Timber.e("#FIXME, will qna, but url is null.")
                return
            }
            val qnaRequest = QnaRequest()
            qnaRequest.text = text
            qnaRequest.setKey(it.key)
            qnaRequest.setSecret(it.secret)
            val call =
                ideoQna?.qna?.let { it1 ->
                    NetworkUtils.getIdeoQnaService()
                        .qna(it1, request = qnaRequest)
                }
            // Retrofit callback with three error paths: a transport failure, a 2xx response with a
            // null body, and a non-2xx status. Each path sends USER_QNA_ERR and calls
            // onQnaIndFail. Only a non-null body reaches onQnaInd and USER_QNA_RSP.
            call?.enqueue(object : Callback<QnaResponse> {
                override fun onFailure(call: Call<QnaResponse>, t: Throwable) {
                    Timber.tag(TAG)
                    Timber.d("onFailure: ${t.message}, cid:$cid")
                    sendIdeoMessage(XmppMessage.MessageType.USER_QNA_ERR, t.message)
                    listener?.onQnaIndFail(cid, qnaRequest.text, t.message.toString())
                }
                override fun onResponse(
                    call: Call<QnaResponse>,
                    response: Response<QnaResponse>
                ) {
                    // Retrofit treats status codes 200 to 299 as successful.
                    if (response.isSuccessful()) {
                        val res: QnaResponse? = response.body()
                        if (res == null) {
                            listener?.onQnaIndFail(cid, qnaRequest.text, "respon body is null")
                            sendIdeoMessage(XmppMessage.MessageType.USER_QNA_ERR, "respon body is null")
                        } else {
                            Timber.tag(TAG)
                            Timber.i("response: ${res.answer}, cid:$cid")
                            listener?.onQnaInd(res.answer, cid)
                            sendIdeoMessage(XmppMessage.MessageType.USER_QNA_RSP, res.answer)
                        }
                    } else {
                        Timber.tag(TAG)
                        Timber.d("onFailure: ${Utils.responseFailString(response)}, cid:$cid")
                        // The error text is the reason phrase of the raw OkHttp response.
                        sendIdeoMessage(XmppMessage.MessageType.USER_QNA_ERR, "http error:"+response.raw().message)
                        listener?.onQnaIndFail(cid, qnaRequest.text, response.raw().message.toString())
                    }

                }
            })
        }
    }

    fun tts(text: String, cid: Long) {
        Timber.i("try  tts $text, cid:$cid")
        // Nothing happens without the focused character's TTS settings or when the TTS URL is
        // missing or an empty string.
        val tts = character?.tts ?: return
        if (ideoQna?.tts.isNullOrEmpty()) {
            Timber.e("#FIXME, will tts, but url is null.")
            return
        }
        sendIdeoMessage(XmppMessage.MessageType.USER_TTS_REQ, text)
        Timber.i("will do tts with vendor ${tts.vendor}, ${character?.id}")
        // Vendor 3 is served by Resemble, every other vendor by ElevenLabs
        val ttsPlayer =
            if (tts.vendor == 3) {
                ResembleTtsPlayer(this)
            } else {
                ElevenLabsTtsPlayer(this)
            }
        setTtsPlayer(ttsPlayer)
        Timber.i("init player, ${ideoTtsPlayer?.hashCode()}")
        // The player receives four string entries; the non-null assertion on the URL holds because
        // of the emptiness check above.
        ideoTtsPlayer?.execute(
            mapOf(
                "url" to ideoQna?.tts!!,
                "key" to tts.key,
                "secret" to tts.secret,
                "text" to text
            )
        )
    }

    /**
     * USER_TTS_RSP is sent even when no player is active; the player's audio is cancelled and the
     * reference cleared.
     */
    fun stopTts() {
        sendIdeoMessage(XmppMessage.MessageType.USER_TTS_RSP)
        Timber.i("try do stop tts. ideoTtsPlayer:${ideoTtsPlayer?.hashCode()}")
        ideoTtsPlayer?.cancelAudio()
        ideoTtsPlayer = null
    }

    fun setIdeoMovie(ideoMovie: IdeoMovie?) {
        this.ideoMovie = ideoMovie
    }

    fun setPosition(position: Long) {
        this.position = position
    }

    /**
     * The event is logged only when both a character id and a movie id exist; otherwise the method
     * returns without logging.
     */
    fun sendVoiceInputEvent() {
        val characterId = character?.id ?: return
        val mediaId = ideoMovie?.id ?: return
        IdeoApp.LogFireHoseEvent(VoiceInput("IdeoChatRoom", characterId, mediaId, position.toString()))
    }
}
