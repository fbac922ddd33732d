/*
 * Fetches, caches and applies the app's remote update configuration, and drives the forced-update
 * flow. A shared instance from getConfigManger holds the last fetched UpdateConfiguration.
 * getUpdateConfig fills that cache with a blocking request and applies side effects: a guide image
 * preload, the player user agent and a privacy flag. The getters and companion helpers then read
 * from the cache. checkIsUpdate compares the installed version with the server's minimum supported
 * version, and showUpdateDialog routes its two buttons to the UpdateDialogInterface set through
 * setUpdateDialogInterface.
 */
package com.ralsadex.tv.tclchannel.player

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.text.TextUtils

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.Constants
import com.ralsadex.tv.tclchannel.IdeoApp
import com.ralsadex.tv.tclchannel.Utils
import com.ralsadex.tv.tclchannel.network.apiservice.NetworkUtils
import com.ralsadex.tv.tclchannel.network.model.update.UpdateConfiguration
import com.ralsadex.tv.tclchannel.network.model.update.Config
import com.ralsadex.tv.tclchannel.network.model.update.LiveFullScreen
import com.ralsadex.tv.tclchannel.network.model.update.PopWindowUploadConfiguration
import com.ralsadex.tv.tclchannel.profile.DeviceProfile
import com.ralsadex.tv.tclchannel.ui.DebugSwitchs
import com.ralsadex.tv.tclchannel.ui.account.CommNoticeDialog

import timber.log.Timber

/**
 * Holds the cached configuration, the pop-window settings and the dialog listener as instance
 * state, so callers share them by going through getConfigManger.
 */
class ConfigManger {

    /**
     * Callbacks for the forced-update dialog: update runs after the dialog is dismissed, while
     * exit runs before it is dismissed.
     */
    interface UpdateDialogInterface {
        fun update()

        fun exit()
    }

    /**
     * All three parts default to 0, so a part that is missing or fails to parse compares as zero
     * in checkIsUpdate.
     */
    class VersionInfo {
        var mainVersion = 0
        var subVersion = 0
        var stageVersion = 0

        override fun toString(): String {
            return "VersionInfo[mainVersion = $mainVersion, subVersion = $subVersion, " +
                    "stageVersion=$stageVersion]"
        }
    }

    /**
     * Null until getUpdateConfig gets a successful response, and replaced by the body of each
     * later successful fetch.
     */
    private var updateConfiguration: UpdateConfiguration? = null


    /**
     * The defaults (live 0, vod 1) survive whenever the server omits a key or sends a value other
     * than "0" or "1".
     */
    class RemoteConfig {

        var liveKeyValue: Int = 0
        var vodKeyValue: Int = 1

        override fun toString(): String =
            "RemoteConfig[liveKeyValue = $liveKeyValue, vodKeyValue = $vodKeyValue]"
    }

    /**
     * Only uploadPopWindowEvent reads this, and null there means the event is uploaded.
     */
    private var popWindowConfig: PopWindowUploadConfiguration? = null
    /**
     * When null, both dialog buttons only dismiss the dialog.
     */
    private var mUpdateInterface: UpdateDialogInterface? = null

    val cachedConfiguration: UpdateConfiguration?
        get() = updateConfiguration

    /**
     * Reads the cache only, giving 0 until a configuration with longPlay has been fetched.
     */
    val playMax: Long
        get() {
            return updateConfiguration?.longPlay?.playMax ?: 0
        }

    val playMaxCountdown: Int
        get() {
            return updateConfiguration?.longPlay?.playMaxCountdown ?: 0
        }

    fun setPopWindowConfig(popWindowConfig: PopWindowUploadConfiguration?) {
        this.popWindowConfig = popWindowConfig
    }

    fun setUpdateDialogInterface(mUpdateInterface: UpdateDialogInterface?) {
        this.mUpdateInterface = mUpdateInterface
    }

    /**
     * Drops any suffix after the first underscore, so "2.5.1_beta" becomes "2.5.1". An underscore
     * at index 0 is kept, and "0.0.0" is returned if the package lookup fails or versionName is
     * null.
     */
    private fun getVersionName(context: Context): String {
        var versionStr = "0.0.0"
        try {
            versionStr = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: versionStr
            if (versionStr.indexOf("_") > 0) {
                versionStr = versionStr.substring(0, versionStr.indexOf("_"))
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Timber.e("get version info exception::%s", e)
        }
        return versionStr
    }

    /**
     * Main and sub are set only when there are at least two parts, so "3" yields 0.0.0 and "3.2"
     * yields 3.2.0. A non-numeric part stops parsing but keeps fields already set, so "3.x.1"
     * yields 3.0.0.
     */
    private fun parseVersionInfo(version: String?): VersionInfo {
        val info = VersionInfo()
        if (version == null || version.isEmpty()) return info
        val vs = version.split(".")
        try {
            if (vs.size > 1) {
                info.mainVersion = vs[0].toInt()
                info.subVersion = vs[1].toInt()
            }
            if (vs.size > 2) {
                info.stageVersion = vs[2].toInt()
            }
        } catch (e: Exception) {
            Timber.e("parseVersionInfo info exception::%s", e)
        }
        return info
    }

    /**
     * Because && binds tighter than ||, this is a field-by-field comparison: installed 2.4.9
     * against a minimum of 2.5.0 has equal main, sub 4 < 5, so it is true. With no config or
     * minimum version, the minimum parses to 0.0.0 and the result is false.
     */
    fun checkIsUpdate(context: Context, config: UpdateConfiguration?): Boolean {
        val serviceVersion = parseVersionInfo(config?.app_start?.min_support_version)
        val curVersion = parseVersionInfo(getVersionName(context))
        return if (curVersion.mainVersion < serviceVersion.mainVersion) {
            true
        } else {
            curVersion.mainVersion == serviceVersion.mainVersion &&
                    curVersion.subVersion < serviceVersion.subVersion || curVersion.mainVersion == serviceVersion.mainVersion &&
                    curVersion.subVersion == serviceVersion.subVersion &&
                    curVersion.stageVersion < serviceVersion.stageVersion
        }
    }

    /**
     * When the same key appears more than once, the last entry with a valid value wins.
     */
    fun getRemoteConfig(config: UpdateConfiguration?): RemoteConfig {
        val remoteConfig = RemoteConfig()
        val app_remote_config = config?.app_start?.remote_config
        if (null != app_remote_config) {
            for (keyValueItem in app_remote_config) {
                val key = keyValueItem.key
                if (key == "tcl://com.ralsadex.tvplus/live") {
                    if (keyValueItem.value == "0") {
                        remoteConfig.liveKeyValue = 0
                    } else if (keyValueItem.value == "1") {
                        remoteConfig.liveKeyValue = 1
                    }
                } else if (key == "tcl://com.ralsadex.tvplus/vod") {
                    if (keyValueItem.value == "0") {
                        remoteConfig.vodKeyValue = 0
                    } else if (keyValueItem.value == "1") {
                        remoteConfig.vodKeyValue = 1
                    }
                }
            }
        }

        // The debug override treats the type like two bits, live then vod, so type 2 gives live 1
        // and vod 0. Any other type keeps the server values.
        if (DebugSwitchs.debugRemoteConfig()) {
            when (DebugSwitchs.getRemoteConfigType()) {
                0 -> {
                    remoteConfig.liveKeyValue = 0
                    remoteConfig.vodKeyValue = 0
                }
                1 -> {
                    remoteConfig.liveKeyValue = 0
                    remoteConfig.vodKeyValue = 1
                }
                2 -> {
                    remoteConfig.liveKeyValue = 1
                    remoteConfig.vodKeyValue = 0
                }
                3 -> {
                    remoteConfig.liveKeyValue = 1
                    remoteConfig.vodKeyValue = 1
                }
            }

        }
        return remoteConfig
    }

    /**
     * Defaults to 0, and only a "type" entry whose value is "0" or "1" changes it.
     */
    fun getTabShortCutType(config: UpdateConfiguration?): Int {
        val items: ArrayList<Config>? = config?.app_start?.tab_short_cut
        var type = 0
        if (null != items) {
            for (keyValueItem in items) {
                val key = keyValueItem.key

                if (key == "type") {
                    if (keyValueItem.value == "0") {
                        type = 0
                    } else if (keyValueItem.value == "1") {
                        type = 1
                    }
                }
            }
        }

        // Debug tab types other than 0 or 1 leave the server-derived value in place.
        if (DebugSwitchs.debugRemoteConfig()) {
            when (DebugSwitchs.getTabConfigType()) {
                0 -> {
                    type = 0
                }
                1 -> {
                    type = 1
                }
            }

        }
        return type
    }

    /**
     * Uses Retrofit's synchronous execute, so it must not run on the main thread, and I/O
     * exceptions reach the caller. Without force, a cached value is returned with no request; a
     * failed response returns null but keeps the previous cache.
     */
    fun getUpdateConfig(force: Boolean) : UpdateConfiguration? {
        Timber.i("getUpdateConfig  from server - " + Thread.currentThread().name + "  force:" + force)

        //if config has,return
        if (updateConfiguration != null && !force) {
            return updateConfiguration
        }
        val response = NetworkUtils.tclChannelApiService.getUpdateConfiguration().execute()
        if (response.isSuccessful) {
            updateConfiguration = response.body()
            // Called on the fresh body before any of the values below are read from it.
            updateConfiguration?.updateFullScreenTimeout()
            val imagePath: String? = updateConfiguration?.guideRecommend?.imagePath
            // A missing mode counts as enabled.
            val gudeRecommendMode: Boolean = updateConfiguration?.gudeRecommendMode ?: true
            val need : Boolean =
                Utils.getPrefValueDefaultWithDef(IdeoApp.appContext, Constants.KEY_NEED_GUIDE_RECOMMEND)
            Timber.tag("GuideView").i(" need:$need, guideMode: $gudeRecommendMode,  imagePath:$imagePath ")
            // The image is preloaded only when a path is present, the stored preference asks for
            // the guide, and the mode is enabled.
            if (!TextUtils.isEmpty(imagePath)
                && need && gudeRecommendMode
            ){
                Timber.tag("GuideView").i("start ..load ")
                // Decodes at a fixed 1830 by 184 pixel size, so only a later load with the same
                // path and size can reuse this cache entry.
                val options = Glide.with(IdeoApp.appContext)
                    .load(imagePath)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .priority(Priority.IMMEDIATE)
                    .override(1830, 184)
                // Both callbacks return false so Glide keeps its default handling; success is only
                // logged.
                options.listener(object : RequestListener<Drawable>{
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>,
                        isFirstResource: Boolean
                    ): Boolean {
                        return false
                    }
                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any,
                        target: Target<Drawable>?,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        Timber.tag("GuideView").i("onResourceReady ->  " + isFirstResource + ",  datasource: "+dataSource?.name)
                        return false
                    }
                })
                // Loads into Glide's caches without a view, so nothing is displayed here.
                options.preload()
            }
            val userAgent = updateConfiguration?.userAgent
            if (userAgent != null) {
                // Fill the placeholders of the user agent template from the server
                val ua = userAgent.replace("ANDROID_VER", Build.VERSION.RELEASE)
                    .replace("OS_VER", Build.VERSION.RELEASE)
                    .replace("APP_NAME",
                        DeviceProfile.appName ?: "TCLTVPLUS")
                    .replace("APP_VER", IdeoApp.appVersionNameNoFlavor)
                    .replace("OS_NAME", "Android")
                    .replace("DEVICE_INFO", "Smart TV")
                Timber.i("From Configuration update UA:$ua")
                // Only the substituted string is stored in this shared player field. ANDROID_VER
                // and OS_VER both receive the same release string.
                PlayerManager.EXOPLAYER_USER_AGENT = ua
            }

            val privacy = updateConfiguration?.ideo?.privacy
            if (privacy != null) {
                // Each entry overwrites the same flag, so the last entry's value wins, and a null
                // value throws because of the non-null assertion.
                for (keyValueItem in privacy) {
                    //内容智能识别隐私开关
                    Constants.inWorldAiPrivacy = keyValueItem.value!!
                }
            } else {
                Timber.tag("UpdateManger").e("checkIsUpdate: config == null")
            }

            // These values are only logged here; playMax and playMaxCountdown read them from the
            // cache later.
            val playMax = updateConfiguration?.longPlay?.playMax
            val playMaxCountdown = updateConfiguration?.longPlay?.playMaxCountdown
            Timber.tag(TAG).i("longPlay.playMax=$playMax")
            Timber.tag(TAG).i("longPlay.playMaxCountdown=$playMaxCountdown")

            return updateConfiguration
        }
        return null
    }

    /**
     * The dialog is not cancelable, so it closes only through one of the two buttons.
     */
    fun showUpdateDialog(context: Context) {
        val dialog = CommNoticeDialog(context)
        dialog.setCancelable(false)

        val title = context.getString(R.string.title_force_update)
        dialog.setTitle(title)

        val describeMsg = context.getString(R.string.update_msg)
        dialog.setNoticeContent(describeMsg)

        // 更新按钮
        val updateMsg = context.getString(R.string.update_ok)
        dialog.setBtnView(updateMsg, R.id.btn_okay) {
            dialog.dismiss()
            mUpdateInterface?.update()
        }

        // 退出按钮
        val closeMsg = context.getString(R.string.update_exit)
        dialog.setBtnView(closeMsg, R.id.btn_resent) {
            mUpdateInterface?.exit()
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * Targets the Play Store package with a market URI, and the new-task flag lets a non-Activity
     * context start it. If no app handles the intent, startActivity throws
     * ActivityNotFoundException.
     */
    fun updateApp(context: Context) {
        val uri = Uri.parse("market://details?id=" + context.packageName)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        if (!android.text.TextUtils.isEmpty("com.android.vending")) {
            intent.setPackage("com.android.vending")
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /**
     * Returns false only when a config exists, forceUploadPopWindow is false and firehose logging
     * is off. A null config, or a flag that is true or null, returns true.
     */
    fun uploadPopWindowEvent(): Boolean {
        Timber.i("upload pop window event: " + popWindowConfig?.forceUploadPopWindow + ", " + IdeoApp.enableLogFirehose)
        if(popWindowConfig == null) return true
        else if(popWindowConfig?.forceUploadPopWindow == false) {
            return if(IdeoApp.enableLogFirehose) true
            else false
        }
        return true
    }
    companion object {
        private val TAG = "ConfigManger"

        /**
         * Renames the property getter on the JVM so it does not clash with getConfigManger()
         * below.
         */
        @get:JvmName("configMangerValue")
        var configManger: ConfigManger? = null
            private set

        /**
         * Creates the instance on the first call and returns the same one afterwards.
         */
        fun getConfigManger(): ConfigManger? {
            if (configManger == null) {
                configManger = ConfigManger()
            }
            return configManger
        }

        /**
         * Reads the shared instance's cache and falls back to the default before any configuration
         * has been fetched.
         */
        fun getLiveFullScreenKey() : LiveFullScreen {
            return getConfigManger()?.updateConfiguration?.getLiveFullScreenKey() ?: LiveFullScreen.defaultValue()
        }

        /**
         * Returns false when the config is null.
         */
        fun isEnalbeGooglePAL(config: UpdateConfiguration?) : Boolean {
            return config?.isEnalbeGooglePAL ?: false
        }
    }
}
