/*
 * Collects static helpers in a companion object for preferences, ExoPlayer subtitles and
 * languages, date and time strings, remote key-value storage through IdeoApp, dialogs, toasts and
 * device checks. Plain preferences all use one MODE_PRIVATE file named after the package, while
 * logged-in user data goes through an encrypted preference built from a lazily cached master key.
 * getUserPrefValue moves a user record from the plain file into the encrypted one the first time
 * it finds it there. The remote key helpers log and swallow exceptions, so callers get false or
 * null instead of a throw. Both click guards share one last-click timestamp, so a call to either
 * one moves the window for the other.
 */
package com.ralsadex.tv.tclchannel

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.ExoPlayer
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.google.gson.Gson
import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.network.model.homepage.Drm
import com.ralsadex.tv.tclchannel.network.model.livetv.Program
import com.ralsadex.tv.tclchannel.network.model.update.UpdateConfiguration
import com.ralsadex.tv.tclchannel.network.model.user.LoggedInUser
import com.ralsadex.tv.tclchannel.player.ConfigManger
import com.ralsadex.tv.tclchannel.player.Language
import com.ralsadex.tv.tclchannel.profile.DeviceProfile
import com.ralsadex.tv.tclchannel.ui.account.CommNoticeDialog
import com.ralsadex.tv.tclchannel.ui.callback.ICallback
import com.ralsadex.tv.tclchannel.ui.live.util.ProgramGuideUtil
import com.ralsadex.tv.tclchannel.ui.player.AbstractPlayerFragment
import com.ralsadex.tv.tclchannel.ui.player.LiveTVPlayerFragment
import com.ralsadex.tv.tclchannel.ui.player.VODPlayerFragment
import com.ralsadex.tv.tclchannel.utils.Cost
import com.ralsadex.tv.tclchannel.utils.rsa.RSAUtils
import retrofit2.Response
import timber.log.Timber
import java.math.BigInteger
import java.security.MessageDigest
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

class Utils {
    companion object {

        /**
         * Returned by getDebug; writeToAWS writes its timing logs only while this is non-null.
         */
        private val debug: Any? = "null"
        /**
         * Built on the first call to getSharedPreferences and reused for the rest of the process.
         */
        private var masterKey: MasterKey? = null
        /**
         * Time of the last accepted click in epoch milliseconds, shared by getHomeFastDoubleClick
         * and isFastDoubleClick; 0 until the first accepted click.
         */
        private var lastClickTime: Long = 0

        // Falls back to the default master key alias when the master key cannot be built
        private fun getSharedPreferences(context: Context?): SharedPreferences {
            // Opens an encrypted preference file named after the package, with AES256-SIV for keys
            // and AES256-GCM for values; context must be non-null or the !! throws.
            try {
                // The key is built once; later calls pass the cached key straight to create.
                if (masterKey == null) {
                    masterKey = MasterKey.Builder(IdeoApp.appContext)
                        .apply {
                            setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                        }
                        .build()
                }
                return EncryptedSharedPreferences.create(
                    IdeoApp.appContext,
                    context!!.packageName,
                    masterKey!!,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )
            } catch (e: java.lang.Exception) {
                Timber.tag("getMasterKey")
                Timber.e("getMasterKey: $e")
                // This branch uses the create overload that takes a key alias string in place of a
                // MasterKey object.
                return EncryptedSharedPreferences.create(
                    context!!.packageName,
                    MasterKey.DEFAULT_MASTER_KEY_ALIAS,
                    IdeoApp.appContext,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )
            }
        }
        /**
         * Both ad helpers pass the call to the DeviceProfile singleton for this context and return
         * its result unchanged.
         */
        suspend fun getVodAdUrlList(context: Context, program: Program): Program? {
            return DeviceProfile.getInstance(context).updateVodAdUrlList(program)
        }

        fun getVodAdUrl(context: Context, vast_url: String):String {
            return DeviceProfile.getInstance(context).updateVodAdUrl(vast_url)
        }

        /**
         * Returns null when mPlayer is null, otherwise Unit; a non-null player that is not an
         * ExoPlayer makes the cast throw ClassCastException.
         */
        fun changePlayerSubtitle(
            mPlayer: Player?,
            enable: Boolean,
            code: String
        ): Unit? {
            return if (enable) {
                // Enable the text tracks with the given preferred language
                mPlayer?.let {
                    Timber.e("Enable CC")
                    it as ExoPlayer
                    // Rebuilds the current parameters so every other selection setting is kept;
                    // only the preferred text language and the text-track switch change.
                    it.trackSelectionParameters = it.trackSelectionParameters
                        .buildUpon()
                        .setPreferredTextLanguage(code)
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                        .build()
                }
            } else {
                Timber.e("Disable CC")
                mPlayer?.let { player ->
                    player as ExoPlayer
                    // Clearing the preferred language as well as disabling text tracks keeps an
                    // old language from being reselected when subtitles are enabled again without
                    // a code.
                    player.trackSelectionParameters = player.trackSelectionParameters
                        .buildUpon()
                        .setPreferredTextLanguage(null)
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                        .build()
                }
            }
        }

        /**
         * commit writes synchronously and its boolean result is ignored; the same holds for the
         * other plain preference helpers below.
         */
        fun delPrefValue(context: Context, key: String) {
            val sharedPreferences =
                context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            editor.remove(key)
            editor.commit()
        }

        /**
         * An empty key is only logged; RSAUtils.encrypt is still called with it.
         */
        fun encryptByRSAPublicKey(input: String): String {
            if (TextUtils.isEmpty(Constants.PUB_KEY)) {
                Timber.e("p key not ready!")
            }
            return RSAUtils.encrypt(Constants.PUB_KEY, input)
        }

        /**
         * Takes every digit in the message as one number, so "wait 90 seconds" gives 90, which is
         * 1 minute plus 30 seconds and rounds up to 2.
         */
        fun getAccountLockedEndMinutes(errorMessage: String): Int {
            val result: Int
            var seconds = 600
            try {
                // No digits gives "" and too many digits overflow Int; both throw
                // NumberFormatException and keep the 600-second default, which is 10 minutes.
                seconds = errorMessage.filter { it.isDigit() }.toInt()
            } catch (e: NumberFormatException) {
            }
            val min: Int = seconds / 60
            val secondAfterMin: Int = seconds % 60
            // Remainders of 30 to 59 seconds round up: 89 seconds gives 1 minute, 90 gives 2.
            result = if (secondAfterMin >= 30 && secondAfterMin < 60) {
                min + 1
            } else {
                min
            }
            // Never returns less than 1, so 0 to 29 seconds still reports 1 minute.
            return if (result > 0) result else 1
        }

        /**
         * Returns 1 only when startTab holds exactly one entry, that entry is "vod" or "live", the
         * matching remote key value is 1 and the build is not the lite flavor; every other case
         * returns 0.
         */
        fun getChangeFromConfiguration(
            context: Context,
            startTab: List<String>,
            configuration: UpdateConfiguration?
        ): Int {
            // A null configManger or remote config makes both key checks false, so the result is
            // 0.
            val remoteConfig = ConfigManger.configManger?.getRemoteConfig(configuration)
            Timber.i("remoteConfig:  $remoteConfig  startTab: $startTab  ")
            var change = 0
            if (startTab.size == 1) {
                val tabChange = when (startTab.first()) {
                    "vod" -> if (remoteConfig?.vodKeyValue == 1) 1 else 0
                    "live" -> if (remoteConfig?.liveKeyValue == 1) 1 else 0
                    else -> 0
                }
                if (!FlavorConstants.IS_LITE) {
                    change = tabChange
                }
            }
            return change
        }

        /**
         * Returns false for a click 1 to 1999 ms after the last accepted one and leaves the
         * timestamp alone; otherwise it records this click and returns true.
         */
        public fun getHomeFastDoubleClick(): Boolean {
            val currentTime = System.currentTimeMillis()
            fun isFastMultipleClick(): Boolean {
                val diff = currentTime - lastClickTime
                // A zero difference falls outside the range, so two calls in the same millisecond
                // are both accepted.
                return diff in 1..1999
            }

            if (isFastMultipleClick()) {
                return false
            }
            lastClickTime = currentTime
            return true
        }

        /**
         * Gathers the language code of each track in every group, drops tracks without one, and
         * keeps each code once in first-seen order.
         */
        public fun getLanguagesFromTrackInfo(track: Tracks): List<Language> {
            val langList = track.groups.asSequence()
                .map { group ->
                    (0 until group.length).mapNotNull { group.getTrackFormat(it).language }
                }
                .flatten()
                .toSet()

            val mutableList = ArrayList<Language>(langList.size)
            for (info in langList) {
                val locale = Locale(info)
                // Names each language in that language, so "fr" gives "français" and "de" gives
                // "Deutsch".
                val displayLocale = locale.getDisplayLanguage(locale)
                val language = Language(displayLocale, info)
                mutableList.add(language)
            }
            return mutableList.toList()
        }

        /**
         * Returns "channel" for live TV players, "vod" for VOD players and an empty string for any
         * other player fragment.
         */
        fun getProgramType(currentObject: AbstractPlayerFragment): String {
            val programType = when (currentObject) {
                is LiveTVPlayerFragment<*> -> {
                    "channel"
                }

                is VODPlayerFragment -> {
                    "vod"
                }

                else -> {
                    ""
                }
            }
            return programType
        }

        /**
         * Returns true whenever IdeoApp.writeToAws returns without throwing; with delayWrite true
         * the store itself may happen later, so true does not prove the value has been written.
         */
        fun writeToAWS(
            key: String,
            value: String,
            callback: ICallback? = null,
            delayWrite: Boolean = true
        ): Boolean {
            try {
                val startTime = System.currentTimeMillis()
                if (getDebug() != null) {
                    Timber.tag("AWSTCL")
                    Timber.d("will start  writeToAWS , $key: $value")
                }
                IdeoApp.writeToAws(key, value, callback, delayWrite)
                val endTime = System.currentTimeMillis()
                // Time spent in the IdeoApp call only, in milliseconds, used just for the log
                // line.
                val cost = endTime - startTime
                if (getDebug() != null) {
                    Timber.tag("AWSTCL")
                    Timber.e("writeToAws done for  cost:$cost ")
                }
                return true;
            } catch (e: java.lang.Exception) {
                Timber.e("FIXME, write to aws  meet error:  $e")
                return false

            }

        }

        /**
         * Returns null both for a missing key and for a failed read, so callers cannot tell the
         * two apart.
         */
        fun readFromAWS(key: String): String? {
            try {
                return IdeoApp.readFromAws(key)
            } catch (e: java.lang.Exception) {
                Timber.e("FIXME,read from aws  meet error:  $e")
                return null
            }
        }

        /**
         * Failures are only logged; the caller gets no result either way.
         */
        fun removeFromAws(key: String, delayed: Boolean) {
            try {
                IdeoApp.removeKeyFromAws(key, delayed)
                Timber.i("remove key $key")
            } catch (e: java.lang.Exception) {
                Timber.e("remove key $key fail. $e")
            }
        }

        /**
         * Formats as "code: error body", with "null" after the colon when there is no error body.
         */
        fun responseFailString(response: Response<*>): String {
            return "${response.code()}: ${response.errorBody()?.toString()}"
        }

        /**
         * Returns -1 when parsing fails or yields null; the offset written in the string fixes the
         * instant, so "+02:00" and "Z" inputs with the same clock time differ by two hours.
         */
        fun getEpocMilFromString(str: String): Long {
            var res: Long = -1
            try {
                val dateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX")
                val gmtTimeZone: TimeZone = TimeZone.getDefault()
                dateFormat.timeZone = gmtTimeZone
                res = dateFormat.parse(str)?.toInstant()?.toEpochMilli() ?: -1

            } catch (ex: Exception) {
                Timber.e("ex: $ex, input:$str")
                ex.printStackTrace()
            }
            return res
        }

        /**
         * Reads "H:M:S" or "H:M:S.fraction"; "01:02:03" gives (3600 + 120 + 3) * 1000 = 3723000. A
         * string without exactly two colons gives 0, and non-numeric parts throw
         * NumberFormatException.
         */
        fun getAdTimeMSFromString(str: String): Long {
            var milSec = 0
            var seconds = 0
            var min = 0
            var hour = 0
            val arr = str.split(":")
            if (arr.size == 3) {
                hour = arr[0].toInt()
                min = arr[1].toInt()
                val sareArr = arr[2].split(".")
                val sec = arr[2]
                if (sareArr.size == 2) {
                    seconds = sareArr[0].toInt()
                    // The digits after the dot are added as a plain millisecond count, so
                    // "00:00:01.250" gives 1250.
                    milSec = sareArr[1].toInt()
                } else if (!sec.contains(".")) {
                    seconds = sec.toInt()
                }
            }
            return ((hour * 60 * 60 + min * 60 + seconds) * 1000 + milSec).toLong()
        }

        /**
         * Returns two UTC timestamps, now and now plus hour hours; hour = 6 gives two strings six
         * hours apart, each ending in "Z" because the XXX pattern writes a zero offset that way.
         */
        fun getEpgRequestTime(hour: Int): List<String> {
            val reByUTC: MutableList<String> = mutableListOf()

            val calendar1: Date = Date()
            // The offset is computed in Int before it is added to the Long time, so it stays exact
            // only while the absolute value of hour is at most 596.
            val calendar2: Date = Date(calendar1.time + hour * 3600 * 1000)
            @SuppressLint("SimpleDateFormat") val sdf =
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX")
            sdf.timeZone = TimeZone.getTimeZone("UTC")

            val date1UTC: String = sdf.format(calendar1)
            val date2UTC: String = sdf.format(calendar2.time)
            reByUTC.add(date1UTC)
            reByUTC.add(date2UTC)
            return reByUTC
        }

        /**
         * True only when the remote store holds a non-empty "md5_password"; a read error also
         * gives false.
         */
        fun hasPin(): Boolean {
            val pin = readFromAWS("md5_password")
            return !pin.isNullOrEmpty()
        }

        fun isTVProgram(program: Program?): Boolean = program?.isChannel ?: false

        /**
         * Any parse failure, such as "12a" or an out-of-range number, returns def.
         */
        fun stringToLong(str: String, def: Long = 0L): Long {
            return try {
                str.toLong()
            } catch (e: java.lang.Exception) {
                def
            }
        }

        fun savePrefIntValue(context: Context, key: String, value: Int) {
            val sharedPreferences =
                context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            editor.putInt(key, value)
            editor.commit()
        }

        /**
         * Returns -1 when the key is missing.
         */
        fun getPrefIntValue(context: Context, key: String): Int {
            val sharedPreferences =
                context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
            return sharedPreferences.getInt(key, -1)
        }

        fun savePrefValue(context: Context, key: String, value: Boolean) {
            val sharedPreferences =
                context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            editor.putBoolean(key, value)
            editor.commit()
        }

        /**
         * Returns false when the key is missing; getPrefValueDefaultWithDef lets the caller choose
         * that default and uses true if none is given.
         */
        fun getPrefValue(context: Context, key: String): Boolean {
            val sharedPreferences =
                context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
            return sharedPreferences.getBoolean(key, false)
        }

        fun getPrefValueDefaultWithDef(context: Context, key: String, def: Boolean = true): Boolean {
            val sharedPreferences =
                context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
            return sharedPreferences.getBoolean(key, def)
        }

        fun saveStringPrefValue(context: Context, key: String, value: String) {
            val sharedPreferences =
                context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            editor.putString(key, value)
            editor.commit()
        }

        fun getStringPrefValue(context: Context, key: String): String? {
            val sharedPreferences =
                context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
            // Returns null when the key is missing.
            return sharedPreferences.getString(key, null)
        }

        fun removeUserPrefValue(context: Context, key: String) {
            val sharedPreferences =
                context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            editor.remove(key)
            editor.commit()
        }

        /**
         * Stores the user as a Gson JSON string in the encrypted file, under the given key.
         */
        fun saveEncryptedUserPrefValue(context: Context, key: String, value: LoggedInUser) {
            val sharedPreferences = getSharedPreferences(context)
            val editor = sharedPreferences.edit()
            editor.putString(key, Gson().toJson(value))
            editor.commit()
        }

        fun removeEncryptedUserPrefValue(context: Context, key: String) {
            val sharedPreferences = getSharedPreferences(context)
            val editor = sharedPreferences.edit()
            editor.remove(key)
            editor.commit()
        }

        fun getUserPrefValue(context: Context, key: String): LoggedInUser? {

            Cost.start("EncryptedSp")


            Cost.end("EncryptedSp")
            /**
             * (1) try to get LoggedInUser from the encrypted preference first;
             * (2) if not found, load it from the unencrypted preference and move it
             * into the encrypted one
             */
            val sharedPreferences = getSharedPreferences(context)
            // Once a user has been moved into the encrypted file, later calls return from this
            // branch and no longer read the plain file.
            val encryptedValue = sharedPreferences.getString(key, null)
            return if (encryptedValue != null) {
                Gson().fromJson(encryptedValue, LoggedInUser::class.java)
            } else {
                val unencryptedPreferences =
                    context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
                val unencryptedValue = unencryptedPreferences.getString(key, null)
                if (unencryptedValue != null) {
                    val user = Gson().fromJson(unencryptedValue, LoggedInUser::class.java)
                    // Deletes the plain entry stored under "user" before the user is written to
                    // the encrypted file.
                    removeUserPrefValue(context, "user")
                    saveEncryptedUserPrefValue(context, key, user)
                    user
                } else {
                    null
                }
            }
        }

        fun showLongToast(text: String) {
            Toast.makeText(IdeoApp.context, text, Toast.LENGTH_LONG).show()
        }

        fun showToast(text: String) {
            Toast.makeText(IdeoApp.context, text, Toast.LENGTH_SHORT).show()
        }

        /**
         * Returns the simple class name of the top activity in the top task, so "a.b.MainActivity"
         * gives "MainActivity", or null when no task or top activity is reported.
         */
        fun getTopActivity(): String? {
            val am =
                IdeoApp.context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val taskInfoList = am.getRunningTasks(1)
            if (taskInfoList.size > 0) {
                val componentInfo =
                    taskInfoList[0].topActivity
                if (componentInfo != null) {
                    return componentInfo.className.substringAfterLast(".")
                }
            }
            return null
        }

        fun getDebug(): Any? {
            return debug
        }

        /**
         * True only when the active network reports the validated capability; no active network
         * gives null capabilities and so false, and any exception also gives false.
         */
        fun isNetWorkConnected(context: Context): Boolean {
            try {
                val manager =
                    context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
                return capabilities?.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_VALIDATED
                ) ?: false
            } catch (ex: java.lang.Exception) {
                ex.printStackTrace()
            }
            return false
        }

        fun is51MDevice(): Boolean {
            // Compares a system property read through PropertyUtils against one board name; an
            // empty or different value gives false.
            val platForm = PropertyUtils.get("ro.product.board", "")
            if ("RTD2851M" == platForm) {
                return true
            }
            return false
        }

        /**
         * ["a", "b"] gives "path size: 2; a, b, " with a trailing separator, and null gives
         * "NULL".
         */
        fun getStartAppDataPathString(path: List<String>?): String {
            if (path == null) return "NULL"
            val combiner = "path size: "
            val size = path.size
            var i = 0
            var out = combiner + size + "; "
            while (i < size) {
                out += "${path[i]}, "
                i += 1
            }
            return out

        }

        /**
         * The dialog is built inside runOnUiThread, so this can be called from any thread, and
         * onShown runs on the UI thread just after show.
         */
        fun showDialog(
            context: Activity,
            message: String,
            positive: DialogInterface.OnClickListener? = null,
            negative: DialogInterface.OnClickListener? = null,
            positiveBtnName: String? = null,
            negativeBtnName: String? = null,
            onShown: ((Dialog) -> Unit)? = null,
        ) {
            // show the dialog on the UI thread

            context.runOnUiThread {
                val commNoticeDialog = CommNoticeDialog(context)
                commNoticeDialog.setContentView(R.layout.dialog_common)
                commNoticeDialog.setTitle(R.string.sign_age_alert)
                commNoticeDialog.setNoticeContent(message)

                // A null button name falls back to the retry label for the okay button and the
                // back label for the cancel button.
                commNoticeDialog.setBtnView(positiveBtnName ?: context.getString(R.string.dialog_retry),
                R.id.btn_okay) { view ->
                    onOkayClicked(commNoticeDialog, positive, view)
                }

                commNoticeDialog.setBtnView(negativeBtnName ?: context.getString(R.string.dialog_back),
                R.id.btn_cancel) { view ->
                    onCancelClicked(commNoticeDialog, negative, view)
                }

                // Not cancelable, so back presses and outside taps do not close the dialog; only
                // its two buttons do.
                commNoticeDialog.setCancelable(false)
                commNoticeDialog.show()
                onShown?.invoke(commNoticeDialog)
            }
        }

        @Suppress("UNUSED_PARAMETER")
        private fun onCancelClicked(
            commNoticeDialog: CommNoticeDialog,
            negative: DialogInterface.OnClickListener?,
            view: View
        ) {
            // The dialog is dismissed before the listener runs, and the listener gets the cancel
            // button id as its which argument.
            commNoticeDialog.dismiss()
            if (negative != null) {
                negative.onClick(commNoticeDialog, R.id.btn_cancel)
            }
        }


        @Suppress("UNUSED_PARAMETER")
        private fun onOkayClicked(
            commNoticeDialog: CommNoticeDialog,
            positive: DialogInterface.OnClickListener?,
            view: View
        ) {
            // Dismisses first, then passes the okay button id as the which argument.
            commNoticeDialog.dismiss()
            if (positive != null) {
                positive.onClick(commNoticeDialog, R.id.btn_okay)
            }
        }


        /**
         * True when a user is loaded and its userId differs from the device id.
         */
        fun isLoginByEmail(): Boolean {
            return Constants.USER != null && Constants.USER?.userId != IdeoApp.deviceId
        }

        /**
         * Returns the current local date as yyyyMMdd; Calendar months count from 0, so the +1
         * turns index 2 into "03", and one-digit days get a leading zero.
         */
        fun getCurrentTime(): String {
            val cal = Calendar.getInstance()

            val month = cal[Calendar.MONTH]
            val day = cal[Calendar.DAY_OF_MONTH]
            val year = cal[Calendar.YEAR]

            val m = (1 + month).let { if (it < 10) "0$it" else "$it" }
            val d = day.let { if (it < 10) "0$it" else "$it" }
            return "$year$m$d"
        }

        fun getUSER_ID(): String {
            var randomUser: String?
            try {
                randomUser = IdeoApp.readFromAws("key_ideo_chatroom")
            } catch (e: java.lang.Exception) {
                Timber.e("read user id meet error:  $e")
                // A failed read gives an id for this call only and leaves the stored one as is.
                return UUID.randomUUID().toString()
            }
            // A missing id creates and stores a new UUID.
            if (randomUser == null) {
                randomUser = UUID.randomUUID().toString()
                writeToAWS("key_ideo_chatroom", randomUser)
            }
            Timber.d("userid: $randomUser")
            return randomUser
        }

        /**
         * Returns 32 lowercase hex characters of the UTF-8 MD5 digest, or the input unchanged if
         * the digest throws.
         */
        fun md5(input: String): String {
            var result: String = input
            try {
                val md = MessageDigest.getInstance("MD5")
                val byteArray = input.toByteArray(Charsets.UTF_8)
                val digest = md.digest(byteArray)
                // BigInteger drops leading zero digits, so padStart puts them back to keep the
                // length at 32.
                result = BigInteger(1, digest).toString(16)
                    .padStart(32, '0')
            } catch (e: java.lang.Exception) {
                Timber.e("md5 input = %s, exception : %s", input, e)
            }
            return result
        }

        /**
         * Rewrites an ISO timestamp as a 12-hour time with an AM/PM marker in the device's default
         * zone and locale, and returns the input unchanged when parsing fails.
         */
        fun getProgramDateStringFromString(str: String): String {
            val inputFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX")
            val outputFormat = SimpleDateFormat("hh:mm a")
            return try {
                val inputDate = inputFormat.parse(str) as Date
                outputFormat.format(inputDate)
            } catch (e: ParseException) {
                e.printStackTrace()
                str
            }
        }

        @SuppressLint("SimpleDateFormat")
        fun getTimeFromEpoc(inputMil: Long, printHour: Boolean): String {
            var input = inputMil
            // Negative inputs are treated as 0, giving "0h:0m" or "0m".
            if (input < 0) {
                input = 0
            }
            val input0 = input / 1000
            val hour: Long = input0 / 60 / 60
            val min = input0 / 60 % 60
            val seconds = input0 % 60
            return if (printHour) {
                "${hour}h:${min}m"
            } else {
                if (hour > 0) {
                    "${hour}h:${min}m"
                } else {
                    "${min}m"
                }
            }
        }


        fun getSecurityEmail(content: String): String {
            val stringBuffer = StringBuffer()
            val indexOfEmail = content.indexOf("@", 1)
            //Outputs an "*" for a character before the "@" sign
            for (i in 1 until indexOfEmail) {
                stringBuffer.append("*")
            }
            return content.replaceRange(1, indexOfEmail, stringBuffer)
        }

        /**
         * @return true is drm.expiry has been expired.
         *         false is not expired
         */
        fun isDrmExpired(drm: Drm?): Boolean {
            var expired = false
            try {
                // A null drm or a null expiry throws here; the catch then returns false, so a
                // missing expiry counts as not expired.
                val expiryTimeStr = drm?.expiry!!

                val older =
                    ProgramGuideUtil.compareNowTime(expiryTimeStr)
                // A result of zero or below from compareNowTime is taken as expired.
                if (older <= 0) {
                    Timber.i("drm expired:  $expiryTimeStr")
                }
                expired = older <= 0
            } catch (ex: java.lang.Exception) {
                Timber.e(
                    "format drm expire time error drm.expiry::%s, exception::%s",
                    drm?.expiry, ex
                )
            }
            return expired
        }

        /**
         * Uses a 2999 ms window instead of 1999: returns false for a click 1 to 2999 ms after the
         * last accepted one, otherwise records this click and returns true.
         */
        fun isFastDoubleClick(): Boolean {
            val time = System.currentTimeMillis()
            val timeD = time - lastClickTime
            return if (timeD in 1..2999) {
                false
            } else {
                lastClickTime = time
                true
            }
        }
    }
}
