/*
 * Serializes nonce requests so that only one load runs at a time, and hands each caller a nonce
 * string through its callback. getGooglePALNonce either starts a request or queues it. doPalTask
 * builds the request and passes it to loadNonceManager, whose success, failure and fallback paths
 * all end in handleGainNonce. That method delivers the nonce, then takes the next queued request
 * and starts it under doingMutex. All state is shared in the companion object, and
 * initGooglePALLoader has to run first, otherwise every caller receives an empty string.
 */
package com.ralsadex.tv.tclchannel.player

import timber.log.Timber

import com.google.ads.interactivemedia.pal.ConsentSettings
import com.google.ads.interactivemedia.pal.NonceLoader
import com.google.ads.interactivemedia.pal.NonceManager
import com.google.ads.interactivemedia.pal.NonceRequest
import com.ralsadex.tv.tclchannel.IdeoApp
import com.ralsadex.tv.tclchannel.profile.DeviceProfile
import com.ralsadex.tv.tclchannel.ui.DebugSwitchs
import com.ralsadex.tv.tclchannel.utils.Cost

import java.util.HashSet
import java.util.LinkedList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PALManager {

    companion object {
        private val USE_MAIN = true

        val TAG_NONCE = "nonceManager"

        val DBG: Boolean = DebugSwitchs.showNonce()

        /**
         * The request currently being served. Null means no load is in flight, so the next caller
         * starts at once instead of being queued.
         */
        var doingPal: Pair<String, ((String) -> Unit)?>? = null
        /**
         * Requests that arrived while doingPal was set. handleGainNonce serves them first in,
         * first out.
         */
        val synchronousQueue = LinkedList<Pair<String, ((String) -> Unit)?>>()
        private var nonceLoader: NonceLoader? = null

        val doingMutex = Mutex()

        /**
         * Last nonce obtained. It is reused when a load fails or the loader returns no task, and
         * it stays empty until the first success.
         */
        var noncePAL: String = "" // init default no any nonce

        private fun doPalTask(bundleId: String, afterGetNonce: ((String) -> Unit)?) {
            if (DBG) {
                Timber.tag(TAG_NONCE)
                Timber.e("doing task#${bundleId}")
            }

            val now = System.currentTimeMillis()
            val supportedApiFrameworks = HashSet<Int>()
            supportedApiFrameworks.add(7)
            supportedApiFrameworks.add(9)
            val request = NonceRequest.builder()
                .descriptionURL("https://streaming.example")
                .iconsSupported(true)
                .omidVersion(DeviceProfile.appVersion)
                .omidPartnerName("Streaming App")
                .playerType("Exo Player")
                .playerVersion("2.18.4")
                .ppid("pub-0000000000000000")
                .videoPlayerHeight(1080)
                .videoPlayerWidth(1920)
                .supportedApiFrameworks(supportedApiFrameworks)
                .willAdAutoPlay(true)
                .willAdPlayMuted(false)
                .build()
            if (DBG) {
                Timber.tag(TAG_NONCE)
                Timber.e("create Request.cost#${System.currentTimeMillis() - now}")
            }
            // USE_MAIN is true, so the load starts from a coroutine on the main dispatcher and
            // doPalTask returns before any nonce arrives.
            if (USE_MAIN) {
                CoroutineScope(Dispatchers.Main).launch {
                    loadNonceManager(true, request, bundleId, afterGetNonce)
                }
            } else {
                loadNonceManager(false, request, bundleId, afterGetNonce)
            }
        }

        /**
         * Runs the callback on the IO dispatcher, then, under the lock, replaces doingPal with the
         * head of the queue. For example, with A in flight and B and C queued, finishing A starts
         * B, finishing B starts C, and finishing C leaves doingPal null.
         */
        private fun handleGainNonce(
            afterGetNonce: ((String) -> Unit)?,
            currentNonce: String,
            bundleId: String
        ) {
            CoroutineScope(Dispatchers.IO).launch {
                afterGetNonce?.invoke(currentNonce)
                // start the next queued request, if any
                doingMutex.withLock {
                    doingPal = synchronousQueue.poll()
                    if (DBG) {
                        Timber.tag(TAG_NONCE)
                        Timber.e("#OK poll next task. ${doingPal?.first}, size:${synchronousQueue.size}")
                    }
                    doingPal?.let {
                        doPalTask(it.first, it.second)
                    }
                }
            }
        }

        /**
         * Chooses where the nonce comes from. A fresh nonce is used on success and also stored in
         * noncePAL. The stored noncePAL is used on failure or when the loader returns no task, and
         * an empty string is used when the loader is null. Every path ends in handleGainNonce, so
         * the queue keeps advancing.
         */
        private fun loadNonceManager(
            useMain: Boolean,
            request: NonceRequest,
            bundleId: String,
            afterGetNonce: ((String) -> Unit)?
        ) {
            val now = System.currentTimeMillis()
            nonceLoader?.let { nonceLoader ->
                nonceLoader.loadNonceManager(request)?.let {
                    it.addOnSuccessListener { nonceManager: NonceManager ->
                        if (DBG) {
                            Timber.tag(TAG_NONCE)
                            Timber.e("#OK ${if (useMain) "MAIN" else "NON_MAIN"},loadNonce#$bundleId cost:${System.currentTimeMillis() - now}")
                        }
                        val currentNonce = nonceManager.nonce!!
                        noncePAL = currentNonce

                        handleGainNonce(afterGetNonce, currentNonce, bundleId)

                    }?.addOnFailureListener { exception: Exception ->
                        if (DBG) {
                            Timber.tag(TAG_NONCE)
                            Timber.e("#Fail ${if (useMain) "MAIN" else "NON_MAIN"}, loadNonce#$bundleId,use lastNonce. cost:${System.currentTimeMillis() - now}")
                        }
                        handleGainNonce(afterGetNonce, noncePAL, bundleId)
                    }
                } ?: handleGainNonce(afterGetNonce, noncePAL, bundleId)
            } ?: handleGainNonce(afterGetNonce, "", bundleId)
        }

        /**
         * Afterwards, getGooglePALNonce answers with an empty string at once. Queued requests that
         * start later also get an empty string from loadNonceManager.
         */
        fun disableGooglePALNonce() {
            nonceLoader = null
            Timber.tag(TAG_NONCE)
            Timber.i("disable GooglePALNonce.")
        }

        /**
         * When no loader exists, the callback receives an empty string right away, outside the
         * lock and without queueing. Otherwise the request is started or queued under doingMutex.
         */
        suspend fun getGooglePALNonce(
            afterGetNonce: ((String) -> Unit)?,
            bundleId: String
        ) {
            if (nonceLoader == null) {
                if (DBG) {
                    Timber.tag(TAG_NONCE)
                    Timber.i("nonce loader is null.")
                }
                afterGetNonce?.invoke("")
                return
            }
            // Checking and setting doingPal under the same lock that handleGainNonce uses keeps
            // two requests from starting together.
            doingMutex.withLock {
                if (doingPal == null) {
                    if (DBG) {
                        Timber.tag(TAG_NONCE)
                        Timber.e("will doing pal:${bundleId}")
                    }
                    doingPal = Pair(bundleId, afterGetNonce)
                    doPalTask(bundleId, afterGetNonce)
                } else {
                    if (DBG) {
                        Timber.tag(TAG_NONCE)
                        Timber.e("cache task#${bundleId}")
                    }
                    synchronousQueue.add(Pair(bundleId, afterGetNonce))
                }
            }
        }

        /**
         * Creates the loader that getGooglePALNonce depends on, with storage consent allowed. Cost
         * brackets the setup for timing.
         */
        fun initGooglePALLoader() {
            Cost.start("initGooglePALLoader")
            val settings = ConsentSettings.builder()
                .allowStorage(true)
                .build()

            nonceLoader = NonceLoader(IdeoApp.appContext, settings)
            Cost.end("initGooglePALLoader")
        }
    }
}
