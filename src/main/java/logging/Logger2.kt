package logging

import timber.log.Timber

/**
 * The app's logger: one facade over Timber for the names the app logs with.
 * tag/setTag/t/log(tag) set the tag of the next line; info/debug/error are i/d/e.
 * logger, log, instance, TREE, Forest and Companion are this same logger.
 */
object Logger2 {
    @JvmField val logger = this
    @JvmField val log = this
    @JvmField val instance = this
    @JvmField val TREE = this
    @JvmField val Forest = this
    @JvmField val Companion = this

    @JvmStatic fun tag(tag: String?): Logger2 { Timber.tag(tag ?: ""); return this }
    @JvmStatic fun setTag(tag: String?): Logger2 = tag(tag)
    @JvmStatic fun t(tag: String?): Logger2 = tag(tag)
    @JvmStatic fun log(tag: String?): Logger2 = tag(tag)

    @JvmStatic fun log(priority: Int, message: String?, vararg args: Any?) = Timber.log(priority, message, *args)
    @JvmStatic fun i(message: String?, vararg args: Any?) = Timber.i(message, *args)
    @JvmStatic fun info(message: String?, vararg args: Any?) = Timber.i(message, *args)
    @JvmStatic fun d(message: String?, vararg args: Any?) = Timber.d(message, *args)
    @JvmStatic fun debug(message: String?, vararg args: Any?) = Timber.d(message, *args)
    @JvmStatic fun w(message: String?, vararg args: Any?) = Timber.w(message, *args)
    @JvmStatic fun e(message: String?, vararg args: Any?) = Timber.e(message, *args)
    @JvmStatic fun e(t: Throwable?, message: String?, vararg args: Any?) = Timber.e(t, message, *args)
    @JvmStatic fun error(message: String?, vararg args: Any?) = Timber.e(message, *args)
}
