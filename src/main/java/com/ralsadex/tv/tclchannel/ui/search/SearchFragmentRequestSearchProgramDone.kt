/*
 * Marks the search request as finished and lets the fragment show its empty-result tip.
 */
package com.ralsadex.tv.tclchannel.ui.search

fun SearchFragment.onSearchProgramRequestDone() {
    dataRequestDown = true
    showEmptyTip()
}
