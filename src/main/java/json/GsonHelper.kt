package json

import com.google.gson.Gson
import java.io.Reader

/** The app's Gson helper: its fromJson takes the class first. */
class GsonHelper {
    private val gson = Gson()

    fun toJson(src: Any?): String = gson.toJson(src)

    fun <T> fromJson(classOfT: Class<T>, json: String?): T = gson.fromJson(json, classOfT)

    fun <T> fromJson(reader: Reader, classOfT: Class<T>): T = gson.fromJson(reader, classOfT)
}
