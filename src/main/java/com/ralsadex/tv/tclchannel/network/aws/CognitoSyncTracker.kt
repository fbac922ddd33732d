/*
 * Runs one Cognito dataset synchronization and turns the SDK's callback-style result into a value
 * a coroutine can wait for. sync() takes a mutex shared by the whole process, marks the dataset as
 * busy and starts synchronize with this object as the callback. It then suspends until onSuccess,
 * onConflict or onFailure resumes the stored continuation with a numeric Result code. Afterwards
 * it tells the outer callback on the main thread, replays writes and deletes that were queued
 * during the sync, and may start a follow-up sync. wipdeData uses the same mutex, so a wipe and a
 * sync never overlap.
 */
package com.ralsadex.tv.tclchannel.network.aws

import com.amazonaws.mobileconnectors.cognito.Dataset
import com.amazonaws.mobileconnectors.cognito.Record
import com.amazonaws.mobileconnectors.cognito.SyncConflict
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException
import com.ralsadex.tv.tclchannel.IdeoApp
import com.ralsadex.tv.tclchannel.ui.DebugSwitchs
import com.ralsadex.tv.tclchannel.ui.callback.ICallback
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * syncId appears only in log lines. continuation and cost hold the state of one pending call, so
 * overlapping calls on one instance would share them.
 */
class CognitoSyncTracker(val syncId: Long, val outerCallback: ICallback?) :
    Dataset.SyncCallback {
    // Non-null only when the debug flag is on
    private val datasetDebug by lazy {
        // The lazy value is worked out once per instance on first access, so a later change to the
        // flag does not affect this tracker.
        if (DebugSwitchs.debugFlag()) "debug" else null
    }
    /**
     * sync() and wipdeData set this from IdeoApp.getDataSet() while they hold the lock. onFailure
     * reads it only for logging.
     */
    var dataSet: DatasetWrapper? = null
    /**
     * Start time in milliseconds of the current synchronize. If it is set at 1000 and onSuccess
     * runs at 1450, the log shows cost 450.
     */
    private var cost = 0L;
    /**
     * Holds the suspended sync() coroutine until a callback fires. A Continuation can be resumed
     * only once, so it is cleared wherever a later callback could still fire.
     */
    private var continuation: Continuation<Result>? = null

    override fun onSuccess(dataset: Dataset?, newRecords: MutableList<Record>?) {

        val log = Timber
        log.tag("AWSTCL")
        log.e(
            "syncDataSet.onSuccess ${syncId}-${dataset?.lastSyncCount}" +
                    "  update.size=${newRecords?.size}，cost: ${System.currentTimeMillis() - cost}"
        )
        // Code -1 means plain success. The continuation is not cleared here; sync() clears it
        // after it wakes.
        continuation?.resume(Result(-1, null))
    }

    override fun onConflict(dataset: Dataset, conflicts: MutableList<SyncConflict>): Boolean {
        val log = Timber
        val resolveList = mutableListOf<Record>();
        conflicts.forEach { it ->
            if (datasetDebug != null) {
                log.d(
                    " on conflict, ${it.key} , ${it.localRecord.isModified}  " +
                            "local:${it.localRecord.lastModifiedDate.time}, " +
                            "serer:${it.remoteRecord.lastModifiedDate.time}"
                );
            }
            if (datasetDebug != null) {
                log.d(
                    " on conflict,  use local new :" +
                            "${dataset.get(it.key)}"
                );
                log.d(" on conflict,  use local :${it.localRecord}}")
                log.d(" on conflict,  use server :${it.remoteRecord}")
            }
            // The local value is kept only when the record was changed locally and its device date
            // is strictly later than the server date. For example, local 10:05 against server
            // 10:00 keeps the local value. Equal times, or an unchanged record, fall through to
            // last-writer-wins.
            if (it.localRecord.isModified) {
                //本地数据让对于之前版本有更新才使用
                val localDate = it.localRecord.deviceLastModifiedDate
                val serverDate = it.remoteRecord.lastModifiedDate
                if (localDate.after(serverDate)) {
                    // Resolve with newValue
                    val resolveRecord = it.resolveWithValue(dataset.get(it.key));
                    resolveList.add(resolveRecord);
                    log.i("on conflict , use local new value, for ${it.key}");
                    return@forEach
                }
            }
            // Resolve with LastWriterWins strategy
            val resolveRecord = it.resolveWithLastWriterWins();
            resolveList.add(resolveRecord);
            log.i("on conflict , use server new value, for ${it.key}");
            return@forEach
        }
        // All conflicts are resolved in one batch after the loop has chosen a record for each key.
        dataset.resolve(resolveList)
        log.i("onConflict ${syncId}")
        // The field is cleared before resuming so that a later onSuccess or onFailure for the same
        // sync cannot resume the coroutine a second time. Code 10 makes sync() report success and
        // start a follow-up sync.
        val cont = continuation
        continuation = null
        cont?.resume(Result(10, null))
        // Return false if you want to defer the conflict resolution
        return false

    }

    override fun onDatasetDeleted(dataset: Dataset?, datasetName: String?): Boolean {

        val log = Timber
        if (datasetDebug != null) {
            log.tag("AWSTCL")
            log.e("syncDataSet.onDatasetDeleted  ")
        }
        // This line is logged whether or not debug is on.
        log.e("syncDataSet.onDatasetDeleted")

        // Return true if the dataset should be deleted else return false
        return true

    }

    override fun onDatasetsMerged(dataset: Dataset?, datasetNames: MutableList<String>?): Boolean {
        val log = Timber
        if (datasetDebug != null) {
            log.tag("AWSTCL")
            log.e("syncDataSet.onDatasetsMerged  ")
        }
        // Return true to continue with sync operation or false to stop and defer sync
        return true

    }

    override fun onFailure(exception: DataStorageException?) {

        val log = Timber
        log.tag("AWSTCL")
        log.e("syncDataSet.onFailure ${syncId}, $exception")
        if (null != exception) {
            //一般隔天才会有这个错误，说明sync总是失败
            if (exception.message.equals(
                    "Synchronize failed because it exceeded the maximum retries",
                    false
                )
            ) {
                log.tag("AWSTCL")
                log.e(
                    "sync count: ${dataSet?.getLastSyncCount()}" +
                            " start handle Synchronize failed because it exceeded the maximum retries "
                );
                continuation?.resume(Result(-10, null))
            }//网络故障时
            else if (null != exception.message &&
                exception.message!!.contains(
                    "Failed to list records in dataset",
                    false
                )
            ) {
                continuation?.resume(Result(-11, null))
            } else {
                // Any other exception gives code 0, which is passed on to outerCallback.onFail.
                continuation?.resume(Result(0, exception))
            }

        }
        log.tag("AWSTCL")
        log.e(
            "sync count: ${dataSet?.getLastSyncCount()},id :$syncId, " +
                    "$exception"
        )

    }

    companion object {
        /**
         * One mutex shared by every instance, so all sync() and wipdeData calls in the process run
         * one at a time.
         */
        val objectLock = Mutex()
    }

    fun sync() {
        // Each call launches a new coroutine on the IO dispatcher, so sync() returns at once. The
        // outcome reaches the caller only through outerCallback.
        CoroutineScope(Dispatchers.IO).launch {
            var needStart = false
            val log = Timber
            log.i("will  in lock for ${System.identityHashCode(this@CognitoSyncTracker)}, syncid:${syncId},  lock=${System.identityHashCode(objectLock)} isLocked: ${objectLock.isLocked}")
            // The lock is held through the callback dispatch and the replay of pending changes, so
            // the next tracker waits for the whole cycle.
            objectLock.withLock {
                dataSet = IdeoApp.getDataSet()
                dataSet?.setDoingCognitoFlag(true)
                log.i("has in lock for ${System.identityHashCode(this@CognitoSyncTracker)}, syncid:${syncId}，dataset: ${System.identityHashCode(dataSet)}");

                // The coroutine stays suspended inside the lock until a callback, or the catch
                // below, resumes it.
                val result = suspendCoroutine<Result> { cont ->
                    continuation = cont
                    cost = System.currentTimeMillis()
                    try {
                        log.i("do sync for $syncId")

                        if (dataSet == null) {
                            log.i("dataset is null ignore this..")
                            cont.resume(Result(-1, null))
                        } else {
                            dataSet!!.synchronize(this@CognitoSyncTracker);
                        }
                    }
                    // Deal with Amazon Cognito Sync and Identity errors.
                    catch (exception: Exception) {
                        //当前销毁了
                        if (dataSet == null && exception is NullPointerException) {
                            cont.resume(Result(-1, null))
                            log.i("dataset is null ignore this")
                        } else {
                            log.e("meet exception .. " + exception.localizedMessage)
                            cont.resume(Result(0, exception))
                        }

                    }

                }
                continuation = null;
                log.i("after sync for $syncId,  ${result.type}")


                // Codes -1 and -11 report success only. Code 10 reports success and starts a
                // follow-up sync. Code -10 wipes, resyncs, reports success and starts a follow-up
                // sync. Code 0 or any other code reports failure with the stored exception.
                when (result.type) {
                    -1 -> {
                        if (null != outerCallback) {
                            withContext(Dispatchers.Main) {
                                outerCallback.onSuccess()
                            }
                        }
                    }
                    10 -> {
                        if (null != outerCallback) {
                            withContext(Dispatchers.Main) {
                                outerCallback.onSuccess()
                            }
                        }
                        needStart = true
                    }
                    -10 -> {
                        needStart = true
                        log.i("meet try many times fail. ")
                        IdeoApp.wipeLocalDataAndResyncFromServer()
                        if (null != outerCallback) {
                            withContext(Dispatchers.Main) {
                                outerCallback.onSuccess()
                            }
                        }
                    }
                    -11 -> {
                        log.i("failed list records db");
                        if (null != outerCallback) {
                            withContext(Dispatchers.Main) {
                                outerCallback.onSuccess()
                            }
                        }
                    }
                    else -> {
                        if (null != outerCallback) {
                            withContext(Dispatchers.Main) {
                                outerCallback.onFail(result.exception)
                            }
                        }
                    }
                }
                log.i("end in lock for ${System.identityHashCode(this@CognitoSyncTracker)}, syncid:${syncId}");

                dataSet?.let {
                    //在网络中修改需要重新处理
                    val doingCount = it.getConcurrentHashMap().size
                    if (doingCount > 0) {
                        log.i("has pending update:${doingCount}")
                        needStart = true
                        it.getConcurrentHashMap().keys
                        it.getConcurrentHashMap().forEach { t: String, u: String ->
                            dataSet!!.putDataSet(t, u)
                        }
                    }
                    val doingDelCount = it.getDelKey().size
                    if (doingDelCount > 0) {
                        needStart = true
                        log.i("has pending del:${doingDelCount}")
                        it.getDelKey().forEach {
                            dataSet!!.delFromDataset(it)
                        }
                    }
                    // The busy flag is cleared only after the replay. If dataSet is null, the flag
                    // was never set in this call.
                    dataSet?.setDoingCognitoFlag(false)
                }

                log.i("end-out in lock for ${System.identityHashCode(this@CognitoSyncTracker)}, syncid:${syncId}, ${objectLock.isLocked}");

            }

            // This runs after the lock is released. It resets the last sync time to 0 and then
            // starts the timer with true.
            if (needStart) {
                log.i("need startSync now. start sync now.")
                IdeoApp.setLastSyncDataTime(0)
                IdeoApp.startSyncAwsTimer(true)
            }

        }

    }

    /**
     * Waits for the same lock as sync(). dataSet is read again after the wipe, and the log records
     * whether it is null.
     */
    suspend fun wipdeData() {
        objectLock.withLock {
            dataSet = IdeoApp.getDataSet()
            dataSet?.setDoingCognitoFlag(true)
            IdeoApp.wipeLocalData()
            dataSet?.setDoingCognitoFlag(false)
            //可能从线上重新拿数据
            dataSet = IdeoApp.getDataSet()
            val log = Timber
            log.tag("WIPEALL")
            log.i("wipdeData  done,  dataset == null :${dataSet == null}")
        }
    }

    /**
     * type carries a code set by the callbacks or by the catch in sync(). exception is non-null
     * only with code 0.
     */
    class Result(val type: Int, val exception: Exception?)

}
