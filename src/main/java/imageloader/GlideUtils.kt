package imageloader

import com.bumptech.glide.request.RequestOptions

/** The request options the app's image loads start from. */
object GlideUtils {
    @JvmStatic fun getDefaultRequestOption(): RequestOptions = RequestOptions()
}
