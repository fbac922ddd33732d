/*
 * Wraps the game-movie network calls and keeps the state a player screen reads between them. Each
 * fetch method starts its own IO coroutine, runs a blocking request, stores the body in a private
 * field, and passes a non-null result to the registered listener. Listeners must be set with
 * setCallBack or setIntroductionCallBack before a request completes; otherwise the result is only
 * stored and logged. Separately, nodeList records visited nodes in order, and currentPlayObject
 * holds whatever play position the caller last stored. The enums are reason and state labels that
 * callers pass in, and addNodeList logs.
 */
package com.ralsadex.tv.tclchannel.ui.gamemovie

import com.ralsadex.tv.tclchannel.network.apiservice.NetworkUtils
import com.ralsadex.tv.tclchannel.network.model.gamemovie.GameMovieContent
import com.ralsadex.tv.tclchannel.network.model.gamemovie.IntroductionDetail
import java.util.LinkedList
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import timber.log.Timber

class GameMovieManager {
    companion object {
        private const val TAG = "GameMovieManager"
    }

    enum class PLAY_TYPE{
        AIGC,
        INTRODUCTION,
        BACK,
    }

    enum class START_GET_POSTION_TIMER_REASON{
        PLAY_WHEN_READY,
        STATE_READY,
        INTRODUCTION_DATA_READY,
    }

    enum class CANCEL_POSTION_TIMER_REASON{
        STATE_BUFFERING,
        STATE_ENDED,
        STATE_PAUSE,
        FRAGMENT_PAUSE,
        INTRODUCE_EMPTY
    }

    enum class REPEAT_PLAY_REASON {
        NORMAL_END,
        KEY_END,
        REPEAT_END,
        REPEAT_PLAY_END
    }

    enum class ADD_NODE_LIST_REASON {
        FIRST_NODE,
        CLICK_NODE,
    }

    enum class NODE_TYPE {
        NONE,
        NORMAL,
        EVALUATION,
        EVALUATION_RESULT_LIKE,
        EVALUATION_RESULT_DISLIKE,
    }


    class IntroVideoObject{
        var bundleId = ""
        var nodeId = ""
        var playType = "auto"
        var isPlayed = "play"
        var isFinished = true
        override fun toString(): String {
            return "(bundleId='$bundleId', nodeId=$nodeId, playType=$playType, isPlayed=$isPlayed, isFinished=$isFinished)"
        }
    }

    /**
     * addNodeList compares only nodeId, so playCounts and isPlayed never affect whether an entry
     * is added.
     */
    class RepeatNodeObject{
        var nodeId = ""
        var playCounts = 0
        var isPlayed = false
        override fun toString(): String {
            return "(nodeId='$nodeId', playCounts=$playCounts, isPlayed=$isPlayed)"
        }
    }


    /**
     * currentPlayLink is nullable even though it starts as an empty string, so readers must handle
     * both.
     */
    class PlayObject{
        var currentPlayTime = 0L
        var currentPlayLink: String? = ""

        override fun toString(): String {
            return "(currentPlayTime='$currentPlayTime', currentPlayLink=$currentPlayLink)"
        }
    }

    interface GetGameMovieCallBack{
        fun getPlayNodesOneByBundleId(gameContent: GameMovieContent)
        fun getPlayNodesOneByNodeId(gameContent: GameMovieContent)
    }

    interface GetIntroductionCallBack{
        fun getIntroductionByNodeId(introductionList: List<IntroductionDetail>)
    }

    /**
     * Every fetch coroutine carries this handler. An exception from execute() or from casting the
     * body is logged here instead of crashing the app, and that request's callback is never
     * reached.
     */
    private val coroutineExceptionHandler = CoroutineExceptionHandler { _, throwable ->
        Timber.tag(TAG)
        Timber.e("game movie player exception: ${throwable.message}")
        throwable.printStackTrace()
    }

    /**
     * Both play-node fetches write this field, so it holds whichever response finished last. A
     * failed or empty response resets it to null.
     */
    private var gameMovieContent: GameMovieContent? = null
    private var introductionDetail: List<IntroductionDetail>? = null
    /**
     * An ordered history of nodes. Outside code can read it but can change it only through
     * addNodeList and clearNodeList.
     */
    var nodeList: LinkedList<RepeatNodeObject>? = LinkedList<RepeatNodeObject>()
        private set

    private var getGameMovieCallBack: GetGameMovieCallBack? = null
    private var getIntroductionCallBack: GetIntroductionCallBack? = null

    /**
     * Null until setCurrentPlayObject is called. The getter returns the same instance the caller
     * stored.
     */
    private var currentPlayObject : PlayObject? = null

    fun getCurrentPlayObject(): PlayObject? {
        return currentPlayObject
    }

    fun setCurrentPlayObject(playObject: PlayObject) {
        currentPlayObject = playObject
    }

/*-------------------------------repeat node list expand-----------------------------*/
    fun addNodeList(repeatNodeObject: RepeatNodeObject,reason: ADD_NODE_LIST_REASON) {
        // The reason is used only for logging and does not change what gets added.
        Timber.tag(TAG)
        Timber.d("addNodeList reason = %s", reason)
        Timber.tag(TAG)
        Timber.d("addNodeList repeatNodeObject = %s", repeatNodeObject)
        // Only back-to-back duplicates are dropped. Adding A, B, A keeps all three entries, while
        // A, A keeps just one.
        nodeList?.let {
            Timber.tag(TAG)
            Timber.d("addNodeList nodeList = %s", nodeList)
            // The size check must come first, because LinkedList.last throws
            // NoSuchElementException on an empty list.
            if(it.size > 0 ){
                val checknodeObject = it.last
                // skip a node that repeats the last one in the list
                if (checknodeObject?.nodeId == repeatNodeObject.nodeId) {
                    return
                } else {
                    nodeList?.add(repeatNodeObject)
                }
            }else{
                nodeList?.add(repeatNodeObject)
            }
        }
    }

    /**
     * After clearing, the next addNodeList takes the empty-list branch and always adds its node.
     */
    fun clearNodeList(){
        nodeList?.clear()
    }
/*-------------------------------call network service expand-----------------------------*/

    fun getIntroductionByNodeId(nodeId: String?) {
        // A null nodeId returns without sending a request. Every call creates a new scope that
        // nothing cancels, so several requests can run at the same time.
        nodeId?.let {
            CoroutineScope(Dispatchers.IO + coroutineExceptionHandler).launch {
                // execute() blocks the calling thread, which is why this runs on Dispatchers.IO
                // rather than the main thread.
                val ideoResult = NetworkUtils.ideoApiService.getIntroductionByNodeId(playNodeId = nodeId).execute()
                if (ideoResult.isSuccessful) {
                    // A successful response with no body sets the field to null, so the callback
                    // is skipped. A failed response clears the field as well.
                    introductionDetail = ideoResult.body().let { it as List<IntroductionDetail>? }
                } else {
                    Timber.tag(TAG)
                    Timber.e("getIntroductionByNodeId is failure")
                    introductionDetail = null
                }
                Timber.tag(TAG)
                Timber.d("getIntroductionByNodeId introductionDetail : %s", introductionDetail)

                // Callbacks run in this coroutine's context. The list is passed only when this
                // request returned one.
                introductionDetail?.let { it ->
                    getIntroductionCallBack?.getIntroductionByNodeId(it)
                }
            }
        }
    }

    /**
     * Fetches play nodes for a bundle and delivers them to
     * GetGameMovieCallBack.getPlayNodesOneByBundleId. A null bundleId does nothing.
     */
    fun getPlayNodesOneByBundleId(bundleId: String?) {
        bundleId?.let {
            CoroutineScope(Dispatchers.IO + coroutineExceptionHandler).launch {
                val ideoResult =
                    NetworkUtils.ideoApiService.getPlayNodesOneByBundleId(bundleId = bundleId).execute()
                if (ideoResult.isSuccessful) {
                    // A successful response with no body sets gameMovieContent to null. A failed
                    // one clears it as well, so nothing is passed below.
                    gameMovieContent = ideoResult.body().let { it as GameMovieContent? }
                } else {
                    Timber.tag(TAG)
                    Timber.e("getPlayNodesOneByBundleId is failure")
                    gameMovieContent = null
                }
                Timber.tag(TAG)
                Timber.d("getPlayNodesOneByBundleId gameMovieContent : %s", gameMovieContent)

                gameMovieContent?.let { it ->
                    getGameMovieCallBack?.getPlayNodesOneByBundleId(it)
                }
            }
        }
    }

    /**
     * Same flow as the bundle fetch, with teasherGuid sent as nodeId. Both fetches write the same
     * field, so the listener method that gets called depends on which fetch was started, not on
     * the data returned.
     */
    fun getPlayNodesOneByNodeId(teasherGuid: String?) {
        teasherGuid?.let {
            CoroutineScope(Dispatchers.IO + coroutineExceptionHandler).launch {
                val ideoResult =
                    NetworkUtils.ideoApiService.getPlayNodesOneByNodeId(nodeId = teasherGuid).execute()
                if (ideoResult.isSuccessful) {
                    gameMovieContent = ideoResult.body().let { it as GameMovieContent? }
                } else {
                    Timber.tag(TAG)
                    Timber.e("getPlayNodesOneByNodeId is failure")
                    gameMovieContent = null
                }
                Timber.tag(TAG)
                Timber.d("getPlayNodesOneByNodeId gameMovieContent : %s", gameMovieContent)

                // This runs on the IO thread, so a listener that touches views must switch to the
                // main thread itself.
                gameMovieContent?.let { it ->
                    getGameMovieCallBack?.getPlayNodesOneByNodeId(it)
                }
            }
        }
    }

    /**
     * Setting a listener replaces the previous one, and only one is held at a time. A request
     * already in flight reports to whichever listener is set when it finishes.
     */
    fun setCallBack(callBack: GetGameMovieCallBack){
        this.getGameMovieCallBack = callBack
    }

    /**
     * The same single-listener rule applies to introduction results.
     */
    fun setIntroductionCallBack(introductionCallBack: GetIntroductionCallBack){
        this.getIntroductionCallBack = introductionCallBack
    }

}
