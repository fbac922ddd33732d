/*
 * Handles D-pad movement in the search result grid, which is laid out in rows of TRENDING_COLUMNS
 * items. Pressing left in the first column opens the navigation menu while the keyboard is hidden.
 * Pressing down on the last full row moves focus into a short final row and may load the next
 * page. Pressing up on the top row returns focus to the search box. Focus changes are recorded in
 * lastFocusPosition, and onItemSelected always returns false.
 */
package com.ralsadex.tv.tclchannel.ui.search

import androidx.core.view.get
import android.view.KeyEvent
import android.view.View
import timber.log.Timber
import com.ralsadex.tv.tclchannel.ui.favorite.FavoriteVerticalGridView
import java.util.LinkedList

class SearchGridViewCallback(private val fragment: SearchFragment) :
    FavoriteVerticalGridView.OnGridViewCallback {
    override fun onItemSelected(p: Int, keyCode: Int): Boolean {
        if (fragment.mKeyBoardView != null && fragment.mKeyBoardView!!.visibility != View.VISIBLE) {
            // p % TRENDING_COLUMNS == 0 picks out the first column of any row.
            if (p % fragment.TRENDING_COLUMNS == 0 && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                fragment.getNavigationMenuCallback().navMenuToggle(true, 40)
                fragment.lastSelectView = fragment.mGridView
            }
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            val list: LinkedList<*>? = fragment.listMutableLiveData.value
            if (list != null) {
                // count is the number of full rows and left is the size of a short final row. For
                // example, with 10 items and 4 columns, count is 2 and left is 2.
                val count = list.size / fragment.TRENDING_COLUMNS
                val left = list.size % fragment.TRENDING_COLUMNS
                val mlinePosition = p / fragment.TRENDING_COLUMNS
                val rightPosition = p % fragment.TRENDING_COLUMNS
                // Tracing the example: from position 6 (row 1, column 2), 2+1 > 2, so focus jumps
                // to the last child, item 9. Position 5 and column 0 keep their normal movement.
                if (rightPosition != 0 && count - 1 == mlinePosition) {
                    if (rightPosition + 1 > left && left != 0) {
                        fragment.mGridView?.let {
                            it.get(it.childCount - 1)
                        }!!.requestFocus()
                    }
                }
                // Near the end of the loaded results: request the next page
                if (count == mlinePosition + 1) {
                    if (fragment.mEditText.text != null && fragment.mEditText.text?.isNotEmpty() == true) {
                        // No further page is requested once page reaches totalPages, and a request
                        // needs a non-empty query.
                        if (fragment.page < fragment.totalPages) {
                            // The page request is posted through mHandler with a 100 ms delay
                            // instead of running inside the key callback.
                            fragment.mHandler.postDelayed(
                                { postPageRequest(fragment) },
                                100
                            )
                        }
                    }
                }
            }
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (fragment.listMutableLiveData.value != null) {
                val mlinePosition = p / fragment.TRENDING_COLUMNS
                // Only the top row (row index 0) sends focus back to the search box.
                if (mlinePosition == 0) {
                    fragment.mEditText.requestFocus()
                }
            }
        }
        return false
    }

    override fun onItemSelectedCurrent(currPosition: Int) {
        // Stores the latest grid position so the fragment can restore focus to it.
        fragment.lastFocusPosition = currPosition
        Timber.tag(SearchFragment.TAG)
        Timber.i("onItemSelectedCurrent: currentPosition%s", currPosition)
    }

    companion object {
        /**
         * page is incremented before the request, so it always names the last page asked for; the
         * request is sent with true and the current search text.
         */
        fun postPageRequest(fragment: SearchFragment) {
            fragment.page++
            fragment.requestSearchProgram(
                fragment.page, true,
                fragment.mEditText.text.toString()
            )
        }
    }

}
