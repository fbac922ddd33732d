/*
 * A search text field that can show a search icon on its left, clearing or restoring it from focus
 * and text-change callbacks, and that lets callers insert or delete characters at a position by
 * rebuilding the whole text with setText. The icon is loaded only when IdeoApp.isFireTv() is true,
 * so elsewhere the icon calls do nothing.
 */
package com.ralsadex.tv.tclchannel.ui.search

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import androidx.core.content.ContextCompat
import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.IdeoApp

@SuppressLint("AppCompatCustomView")
class SearchEditText(context: Context?, attrs: AttributeSet?) : EditText(context, attrs),
    View.OnFocusChangeListener, TextWatcher {
    private val TAG = "SearchEditText"
    /**
     * Size in pixels from a dimension resource, used both as the paint's text size and as the side
     * of the square icon bounds.
     */
    private val textSize: Float
    private var mSearchDrawable: Drawable? = null
    private var paint: Paint? = null
    private var textColor = Color.WHITE
    private var hasFocus = false
    var drawable: GradientDrawable? = null

    init {
        textSize = resources.getDimension(R.dimen.dimens_18dp)
        setCursorVisible(true)
        initEdittext()
        initPaint()
    }

    private fun initPaint() {
        paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = textColor
        }
        paint!!.textSize = textSize
    }

    private fun initEdittext() {
        setSearchIconVisible(true)
        if (IdeoApp.isFireTv()) {
            mSearchDrawable = ContextCompat.getDrawable(context, R.drawable.ic_search_icon)
        }
        // setCompoundDrawables draws with the drawable's existing bounds, so without this line the
        // icon would have empty bounds.
        mSearchDrawable?.setBounds(0, 0, textSize.toInt(), textSize.toInt())
        mSearchDrawable?.let {
            setCompoundDrawables(it, null, null, null)
        }
        setOnFocusChangeListener(this)
        addTextChangedListener(this)
        // Throws if the background is not a LayerDrawable, or if its layer with id shape is not a
        // GradientDrawable.
        drawable = (this.background as LayerDrawable).findDrawableByLayerId(R.id.shape) as GradientDrawable
    }

    override fun onDetachedFromWindow() {
        if (mSearchDrawable != null) {
            mSearchDrawable!!.callback = null // revoke old callback so it can be gc
            mSearchDrawable = null
        }
        super.onDetachedFromWindow()
    }

    // Passing true removes the search icon from the left side
    private fun setSearchIconVisible(visible: Boolean) {
        if (mSearchDrawable != null) {
            // Keeps the current top and bottom drawables and always clears the right one.
            setCompoundDrawables(
                if (visible) null else mSearchDrawable,
                compoundDrawables[1], null,
                compoundDrawables[3]
            )
        }
    }

    override fun onFocusChange(v: View, hasFocus: Boolean) {
        this.hasFocus = hasFocus
        // Visibility follows the text length, not focus: empty text restores the icon.
        setSearchIconVisible(text.length > 0)
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // Also runs for every setText from addSearchText and deleteSearchText.
        setSearchIconVisible(s.length > 0)
    }

    override fun afterTextChanged(s: Editable) {}

    /**
     * Rebuilds the text around the insertion. For example, with text "12", charPosition 1 and
     * number "5", the result is "152". charPosition must be within 0..length, or substring throws.
     */
    fun addSearchText(number: String, isCharAvailable: Boolean, charPosition: Int) {
        val html = text.toString()
        if (!isCharAvailable) {
            val str = html + number
            setText(str)
        } else {
            val firstChar = html.substring(0, charPosition)
            val sLast = html.substring(charPosition, html.length)
            setText(firstChar + number + sLast)
        }
    }

    /**
     * Without a position, this drops the last character and throws on empty text. With a position,
     * it removes the character before it: "152" at position 2 becomes "12", so charPosition must
     * be within 1..length.
     */
    fun deleteSearchText(isCharAvailable: Boolean, charPosition: Int) {
        val html = text.toString()
        if (!isCharAvailable) {
            val str = html.substring(0, text.length - 1)
            setText(str)
        } else {
            val firstChar = html.substring(0, charPosition - 1)
            val sLast = html.substring(charPosition, html.length)
            setText(firstChar + sLast)
        }
    }
}
