/*
 * Declares a request to switch to a fragment by label, with optional Bundle arguments.
 */
package com.ralsadex.tv.tclchannel.ui.callback

import android.os.Bundle

interface FragmentChangeListener {
    fun switchFragment(label: String, bundle: Bundle? = null)
}
