/*
 * Runs the PIN screen that switches the device profile between kids and normal mode, using an
 * on-screen keypad that D-pad users can navigate. The keypad's views are wired recursively, so
 * each key gets a pressed-state key listener and leaf keys also send clicks to onClick, which adds
 * digits to or deletes them from the PasswordEditText. When the edit box reports a full entry, the
 * entry is hashed with MD5 and compared with the stored "md5_password" value. A match applies the
 * new mode and reopens MainActivity; a mismatch flashes the entry line and clears it. initBoard
 * depends on the layout set in onCreate, because every view it needs is looked up with
 * findViewById.
 */
package com.ralsadex.tv.tclchannel.ui.parental

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.LinearLayoutCompat

import timber.log.Timber

import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.IdeoApp
import com.ralsadex.tv.tclchannel.Utils
import com.ralsadex.tv.tclchannel.player.HistoryManager
import com.ralsadex.tv.tclchannel.profile.DeviceProfile
import com.ralsadex.tv.tclchannel.ui.MainActivity
import com.ralsadex.tv.tclchannel.ui.components.CustomNavigationMenu
import com.ralsadex.tv.tclchannel.ui.components.TalkBackManager
import com.ralsadex.tv.tclchannel.ui.live.ProgramGuideManager

class ParentalSwitchMode : Activity(), View.OnClickListener, PasswordEditText.PasswordFullListener {
    private val TAG = ParentalSwitchMode::class.java.simpleName
    private var mKeyBoardView: LinearLayout? = null

    private var confirmPassword: String? = null
    var mPasswordEditText: PasswordEditText? = null
    private var sideMenu: CustomNavigationMenu? = null
    private var forgetPinNumber: TextView? = null
    private var performFocus: TextView? = null
    private var setUpNewPin: TextView? = null
    private var favIcon: LinearLayoutCompat? = null
    private var sharedHelper: SharedHelper? = null
    /**
     * Main-looper handler used to restore the entry line color one second after a wrong PIN.
     */
    private var handler: Handler? = Handler(Looper.getMainLooper())
    /**
     * Looks up the keypad, menu and entry views, then wires listeners. It must run after
     * setContentView: the !! on mKeyBoardView throws if the layout has no switch_input_box.
     */
    private fun initBoard() {
        mKeyBoardView = findViewById(R.id.switch_input_box)
        sideMenu = findViewById(R.id.switch_mode_nav)
        mPasswordEditText = findViewById(R.id.edit_box)
        favIcon = sideMenu?.findViewById(R.id.favorite_layout)
        mPasswordEditText?.isEnableTrim = false
        mPasswordEditText?.setPasswordFullListener(this)
        val parent = mKeyBoardView!!

        setItemClickListener(parent)
        performFocus = findViewById(R.id.num5)
        setUpNewPin = findViewById(R.id.new_pin_textview)
        forgetPinNumber = findViewById(R.id.forget_pin_textview)
        setOnClickListener()
        sharedHelper = SharedHelper()
        // Initial focus goes to the num5 key, so D-pad navigation starts on the keypad rather than
        // on the menu or links.
        performFocus?.requestFocus()
        refreshMenu()
        inputComplete()
        mPasswordEditText?.enableFocusBorder(true)
        // Delete mode on the edit box follows focus on the delete key: it is on while that key is
        // focused and off as soon as focus leaves it.
        mKeyBoardView?.findViewById<View>(R.id.delete)
            ?.setOnFocusChangeListener { view, hasFocus ->
                Timber.d(
                    "setOnFocus lister:  hasFocus: "
                            + hasFocus
                )
                if (hasFocus) {
                    mPasswordEditText?.updateDeleteMode(true)
                } else {
                    mPasswordEditText?.updateDeleteMode(false)
                }
            }
    }


    /**
     * Handles a complete PIN entry. The stored value is a hash, so the entered text is hashed
     * before it is compared.
     */
    private fun inputComplete() {
        mPasswordEditText?.setPasswordFullListener(object : PasswordEditText.PasswordFullListener {
            override fun passwordFull(content:String?) {
                if (content != null) {
                    // If content is null, confirmPassword keeps its previous hash, so the
                    // comparison below uses the last entry.
                    confirmPassword = Md5Encoder.getMD5(content)
                }
                if (Utils.readFromAWS("md5_password") == confirmPassword) {
                    // The new mode comes from DeviceProfile.modeFlag, not from toggling. It is
                    // written back as a string so it survives restarts, and history and program
                    // guide data are reloaded for that mode.
                    DeviceProfile.kidsMode = DeviceProfile.modeFlag
                    Utils.writeToAWS("kids_mode", DeviceProfile.kidsMode.toString())
                    HistoryManager.getInstance().loadHistory()
                    ProgramGuideManager.getInstance().invalidData()
                    // SINGLE_TOP reuses an existing MainActivity at the top of the stack, and the
                    // "switchMode" and "key_account" extras go to it.
                    val intent = Intent(IdeoApp.getContext(), MainActivity().javaClass)
                    intent.putExtra("switchMode", "switch")
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    intent.putExtra("key_account", "true")
                    startActivity(intent)

                } else {
                    // Wrong PIN: the line shows the error color, a reset is posted for 1000 ms
                    // later, and the entry is cleared at once so the user can retry.
                    mPasswordEditText?.setLineColor()
                    handler?.postDelayed({
                        mPasswordEditText?.resetLineColor()
                    }, 1000)
                    mPasswordEditText?.clearPassword()
                }
            }

        })
    }

    private fun refreshMenu() {
        // 8 and 0 are View.GONE and View.VISIBLE, so the favorites entry is hidden while kids mode
        // is on.
        val height = if (DeviceProfile.kidsMode) 8 else 0
        favIcon?.visibility = height
    }

    /**
     * Walks the keypad tree. Every view, groups included, gets the key listener, and only leaf
     * views are registered for clicks with this activity.
     */
    private fun setItemClickListener(parent: View?) {
        parent?.setOnKeyListener { view, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_CENTER -> {
                        Timber.tag(TAG)
                        Timber.i("onClick: is event.action%s", event.action)
                        // Returning false leaves the event unconsumed, so the key still produces
                        // its normal click after the background swap.
                        view.background = resources.getDrawable(R.drawable.button_press_state)
                        return@setOnKeyListener false
                    }
                }
            } else if (event.action == KeyEvent.ACTION_UP) {
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_CENTER -> {
                        Timber.tag(TAG)
                        Timber.i("onClick: is ACTION_UP%s", event.action)
                        view.background = resources.getDrawable(R.drawable.button_background)
                        return@setOnKeyListener false
                    }
                }
            }
            return@setOnKeyListener false
        }
        if (parent is ViewGroup) {
            val viewGroup = parent
            val childCount = viewGroup.childCount
            for (i in 0 until childCount) {
                setItemClickListener(viewGroup.getChildAt(i))
            }
            return
        } else
            parent!!.setOnClickListener(this)
    }

    private fun setOnClickListener() {
        forgetPinNumber?.setOnClickListener {
            startActivity(Intent(IdeoApp.getContext(), ParentalForgetPin().javaClass))
        }
        setUpNewPin?.setOnClickListener {
            startActivity(Intent(IdeoApp.getContext(), ParentalRestPassword().javaClass))
        }
    }

    @SuppressLint("ResourceAsColor")
    override fun onClick(v: View) {
        Timber.tag(TAG)
        Timber.i("onClick: is click%s", mPasswordEditText?.getInputContent())
        // Number keys are TextViews, and their trimmed label is added as the next digit.
        if (v is TextView) {
            mPasswordEditText!!.addPassword(v.text.toString().trim { it <= ' ' })
        }
        // The delete key is an ImageView. Delete mode is set before deleting so the edit box draws
        // the removal in that mode.
        if (v is ImageView) {
            mPasswordEditText?.setDeleteMode(true)
            mPasswordEditText!!.deletePassword()
        }
        val duration = 500L
        // The box is put back in password mode and redrawn 500 ms after each key press.
        Handler(Looper.getMainLooper()).postDelayed({
            mPasswordEditText?.setPasswordMode(true)
            mPasswordEditText?.invalidate()
        }, duration)
        if (mPasswordEditText != null) {
            val threshold = if (mPasswordEditText!!.isDeleteMode) 4 else 3
            if (mPasswordEditText!!.text.length <= threshold) {
                if (mPasswordEditText == null) return
                mPasswordEditText!!.enableFocusBorder(true)
            } else {
                if (mPasswordEditText == null) return
                mPasswordEditText!!.enableFocusBorder(true)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.parental_switch_mode)
        // Views exist only after setContentView, which initBoard relies on.
        initBoard()
    }

    override fun onResume() {
        super.onResume()
        // TalkBack state is reset each time the screen returns to the foreground, including after
        // the forget-PIN and new-PIN screens close.
        TalkBackManager.resetTalkBackStatus()
    }

    override fun passwordFull(content: String?) {
        TODO("Not yet implemented")
    }

}
