/*
 * Runs a screen for resetting the parental-control PIN, with three four-digit PIN rows (old, new,
 * confirm) filled from an on-screen keyboard whose keys are wired up recursively in initBoard.
 * Each key click goes through onClick, which picks the first row holding fewer than four digits
 * and adds or deletes a digit there; isEnableFocus then moves lineNumber and the highlighted
 * border. The full-row callbacks set in inputComplete hash each entry with Md5Encoder. The old PIN
 * must match the hash read under "md5_password" before row 2 is highlighted, and a new PIN whose
 * hash equals the confirm hash is written back under that key before MainActivity is started. The
 * delete key's focus, together with each row's delete mode, lets backspace step back into the
 * previous row.
 */
package com.ralsadex.tv.tclchannel.ui.parental

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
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
import com.ralsadex.tv.tclchannel.profile.DeviceProfile
import com.ralsadex.tv.tclchannel.ui.MainActivity
import com.ralsadex.tv.tclchannel.ui.components.CustomNavigationMenu
import com.ralsadex.tv.tclchannel.ui.components.TalkBackManager

class ParentalRestPassword : Activity(), View.OnClickListener,
    PasswordEditText.PasswordFullListener {
    /**
     * Passed to Timber.tag before log calls here and in onButtonKey.
     */
    private var TAG = "ParentalRestPassword"
    private var mPasswordOldPin: PasswordEditText? = null
    private var mPasswordEditText: PasswordEditText? = null
    private var mPasswordConfirmEditText: PasswordEditText? = null
    /**
     * These hold MD5 hashes of completed rows, never the typed digits. createPassword stays null
     * until the new row first reports itself full.
     */
    private var createPassword: String? = null
    private var confirmPassword: String? = null
    private var oldPassword: String? = null
    // Active input row: 1 = old pin, 2 = new pin, 3 = confirm pin
    private var lineNumber = 1
    private var sideMenu: CustomNavigationMenu? = null
    private var favIcon: LinearLayoutCompat? = null
    private var sh: SharedHelper? = null
    /**
     * Root of the keyboard; setItemClickListener walks it to reach every key.
     */
    private var mKeyBoardView: LinearLayout? = null
    /**
     * Key given focus at start, so the D-pad begins on the keyboard rather than on a PIN row.
     */
    private var performFocus: TextView? = null

    /**
     * Must run after setContentView, since every findViewById here resolves against the
     * parental_reset_pin layout. It ends with only row 1 bordered, matching lineNumber's start
     * value of 1.
     */
    private fun initBoard() {
        mKeyBoardView = findViewById(R.id.reset_keyboard)
        mPasswordOldPin = findViewById(R.id.old_pin_password)
        mPasswordEditText = findViewById(R.id.create_pin_password)
        sideMenu = findViewById(R.id.nav_fragment)
        favIcon = sideMenu?.findViewById(R.id.favorite_layout)
        mPasswordConfirmEditText = findViewById(R.id.confirm_pin_password)
        mPasswordEditText?.setPasswordFullListener(this)
        mPasswordOldPin?.setPasswordFullListener(this)
        mPasswordConfirmEditText?.setPasswordFullListener(this)
        setItemClickListener(mKeyBoardView!!) // attach key and click listeners to every key of the board
        performFocus = findViewById(R.id.num5)
        sh = SharedHelper()
        performFocus?.requestFocus()
        inputComplete()
        refreshMenu()
        mPasswordOldPin?.enableFocusBorder(true)
        mPasswordEditText?.enableFocusBorder(false)
        mPasswordConfirmEditText?.enableFocusBorder(false)
        // Only the delete key gets a focus listener. While it is focused, the active row is put in
        // delete mode, which isEnableFocus and the old-row callback then read.
        mKeyBoardView?.findViewById<View>(R.id.delete)?.onFocusChangeListener =
            View.OnFocusChangeListener { v, hasFocus -> onBoardFocusChanged(this, v, hasFocus) }
    }

    /**
     * Installs the callbacks that run when a row reports a complete entry, one per row.
     */
    private fun inputComplete() {
        mPasswordOldPin?.setPasswordFullListener(object : PasswordEditText.PasswordFullListener {
            override fun passwordFull(password: String?) {
                // An empty entry is ignored, leaving lineNumber and the borders unchanged.
                if ((password == null || TextUtils.isEmpty(password))) {
                    return
                }
                oldPassword = Md5Encoder.getMD5(password)
                // Only hashes are compared: the stored value read under md5_password against the
                // hash of what was typed.
                if (Utils.readFromAWS("md5_password") == oldPassword) {
                    // In delete mode, a matching old PIN does not advance lineNumber or move the
                    // border.
                    if (!mPasswordOldPin!!.isDeleteMode()) {
                        lineNumber = 2
                        mPasswordOldPin?.enableFocusBorder(false)
                        mPasswordEditText?.enableFocusBorder(true)
                        mPasswordConfirmEditText?.enableFocusBorder(false)
                    }
                } else { // Check if the previous pin input is incorrect
                    lineNumber = 1
                    mPasswordOldPin?.enableFocusBorder(true)
                    mPasswordEditText?.enableFocusBorder(false)
                    mPasswordConfirmEditText?.enableFocusBorder(false)
                    // The wrong entry gets the line colour from setLineColor, which
                    // resetOldPinLineColor undoes 1000 ms later, and the row is emptied so that
                    // input starts row 1 again.
                    mPasswordOldPin?.setLineColor()
                    Handler(Looper.getMainLooper()).postDelayed(
                        { resetOldPinLineColor(this@ParentalRestPassword) }, 1000
                    )
                    mPasswordOldPin?.clearPassword()
                }
            }
        })

        mPasswordEditText?.setPasswordFullListener(object : PasswordEditText.PasswordFullListener {
            override fun passwordFull(password: String?) {
                if (password != null) {
                    // Only the hash is kept; the confirm callback compares it with the confirm
                    // row's hash.
                    createPassword = Md5Encoder.getMD5(password)
                    Timber.tag(TAG)
                    Timber.d("createPassword updated")
                }
            }
        })

        mPasswordConfirmEditText?.setPasswordFullListener(object :
            PasswordEditText.PasswordFullListener {
            override fun passwordFull(password: String?) {
                if (password != null) {
                    confirmPassword = Md5Encoder.getMD5(password)
                }
                // Equal hashes mean both rows held the same digits. The hash is saved under
                // md5_password, the same key the old-PIN check reads, so the next reset must match
                // the new PIN.
                if (createPassword == confirmPassword) {
                    Utils.writeToAWS("md5_password", confirmPassword!!)
                    // SINGLE_TOP and the key_account extra go to MainActivity along with the
                    // intent.
                    val intent = Intent(IdeoApp.context, MainActivity()::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        putExtra("key_account", "true")
                    }
                    startActivity(intent)
                } else {
                    // On a mismatch, only the confirm row is flagged and cleared. The new row and
                    // createPassword are kept, so only the confirmation has to be typed again.
                    mPasswordConfirmEditText?.setLineColor()
                    Handler(Looper.getMainLooper()).postDelayed(
                        { resetConfirmPinLineColor(this@ParentalRestPassword) }, 1000
                    )
                    mPasswordConfirmEditText!!.clearPassword()
                }
            }
        })
    }

    /**
     * Recomputes lineNumber and the bordered row from row lengths and delete modes after each key
     * click. An empty confirm row in delete mode hands delete mode back to the new row with
     * lineNumber 2; an empty new row does the same for the old row with lineNumber 1.
     */
    private fun isEnableFocus() {
        if (mPasswordOldPin != null) {
            if (mPasswordConfirmEditText?.getText()?.length == 0) {
                if (mPasswordConfirmEditText?.isDeleteMode() == true) {
                    lineNumber = 2
                    mPasswordEditText?.setDeleteMode(true)
                }
            }

            if (mPasswordEditText?.getText()?.length == 0) {
                if (mPasswordEditText?.isDeleteMode() == true) {
                    lineNumber = 1
                    mPasswordOldPin?.setDeleteMode(true)
                }
            }
            // A row keeps the border while it holds at most 3 digits, or 4 in delete mode. For
            // example, with lineNumber 2 and 2 digits in the new row, the second test holds; with
            // 4 digits and no delete mode it fails, and the else branch moves to row 3.
            var maxlength = 3
            var requiredlength = 3
            if (mPasswordOldPin!!.isDeleteMode()) {
                maxlength = 4
            }
            if (mPasswordEditText!!.isDeleteMode()) {
                requiredlength = 4
            }
            if (mPasswordOldPin!!.getText().length <= maxlength && this.lineNumber == 1) {
                mPasswordOldPin?.enableFocusBorder(true)
                mPasswordEditText?.enableFocusBorder(false)
            } else if (mPasswordEditText?.getText()?.length!! <= requiredlength && this.lineNumber == 2) {
                lineNumber = 2
                mPasswordEditText?.enableFocusBorder(true)
                mPasswordOldPin?.enableFocusBorder(false)
            } else {
                lineNumber = 3
                mPasswordEditText?.enableFocusBorder(false)
                mPasswordOldPin?.enableFocusBorder(false)
                mPasswordConfirmEditText?.enableFocusBorder(true)
                // The else branch has already set the confirm border on, so it returns before the
                // line below turns it off.
                return
            }
            mPasswordConfirmEditText?.enableFocusBorder(false)
        }
    }


    /**
     * Hides the favourites entry of the side menu while DeviceProfile.kidsMode is set, and shows
     * it otherwise.
     */
    private fun refreshMenu() {
        if ((DeviceProfile.kidsMode)) {
            favIcon?.visibility = View.GONE
        } else {
            favIcon?.visibility = View.VISIBLE
        }
    }

    /**
     * Recursive: every view, groups included, gets the key listener, but only leaf views get the
     * click listener, so clicks come from individual keys.
     */
    private fun setItemClickListener(v: View) {
        if (v != null) {
            v.setOnKeyListener { view, keyCode, event -> onButtonKey(this, view, keyCode, event) }
        }
        if (v is ViewGroup) {
            val group = v as ViewGroup
            for (i in 0 until group.childCount) {
                val child = group.getChildAt(i)
                setItemClickListener(child)
            }
        } else {
            v.setOnClickListener(this)
        }
    }

    @SuppressLint("ResourceAsColor")
    override fun onClick(v: View) {
        // Input goes to the first row with fewer than four digits. For example, old 4 and new 2
        // sends the key to the new row. A TextView key adds its trimmed label, and an ImageView
        // key is treated as delete.
        if ((mPasswordOldPin?.getInputContent()?.length!! < 4)) {
            if (v is TextView) {
                var text = v.text.toString()
                text = text.trim { it <= ' ' }
                mPasswordOldPin!!.addPassword(text)
            }
            if (v is ImageView) {
                mPasswordOldPin?.setDeleteMode(true)
                mPasswordOldPin!!.deletePassword()
            }
            // Password mode is switched on for the edited row 500 ms after the key, through the
            // companion helper.
            Handler(Looper.getMainLooper()).postDelayed(
                { enableOldPinPasswordMode(this) }, 500
            )
        } else if (mPasswordEditText?.getInputContent()?.length!! < 4) {
            if (v is TextView) {
                var text = v.text.toString()
                text = text.trim { it <= ' ' }
                mPasswordEditText!!.addPassword(text)
            }
            var isEmpty = false
            if (mPasswordEditText?.getInputContent()?.length == 0) {
                isEmpty = true
            }
            // When the new row is already empty, delete also removes the old row's last digit. The
            // old row then has three digits, so the next click routes back to row 1.
            if (isEmpty && v is ImageView) {
                mPasswordOldPin!!.deletePassword()
            }
            if (v is ImageView) {
                mPasswordEditText?.setDeleteMode(true)
                mPasswordEditText!!.deletePassword()
            }
            Handler(Looper.getMainLooper()).postDelayed(
                { enableCreatePasswordMode(this) }, 500
            )
        } else {
            if (v is TextView) {
                var text = v.text.toString()
                text = text.trim { it <= ' ' }
                mPasswordConfirmEditText!!.addPassword(text)
            }
            var isEmpty = false
            if (mPasswordConfirmEditText?.getInputContent()?.length == 0) {
                isEmpty = true
            }
            // Same step back as above: an empty confirm row lets delete remove the new row's last
            // digit.
            if (isEmpty && v is ImageView) {
                mPasswordEditText!!.deletePassword()
            }
            if (v is ImageView) {
                mPasswordConfirmEditText?.setDeleteMode(true)
                mPasswordConfirmEditText!!.deletePassword()
            }
            Handler(Looper.getMainLooper()).postDelayed(
                { enableConfirmPasswordMode(this) }, 500
            )
        }
        // Runs at once, before the 500 ms password-mode updates posted above.
        isEnableFocus()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.parental_reset_pin)
        // setContentView must come first, because initBoard looks up views in this layout.
        initBoard()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only the first start.
        TalkBackManager.resetTalkBackStatus()
    }

    /**
     * Helpers take the activity as a parameter and are called from listener lambdas and posted
     * runnables.
     */
    companion object {
        private fun enableCreatePasswordMode(password: ParentalRestPassword) {
            password.mPasswordEditText?.setPasswordMode(true)
            password.mPasswordEditText?.invalidate()
        }

        private fun resetOldPinLineColor(password: ParentalRestPassword) {
            password.mPasswordOldPin?.resetLineColor()
        }

        private fun resetConfirmPinLineColor(password: ParentalRestPassword) {
            password.mPasswordConfirmEditText?.resetLineColor()
        }

        private fun enableConfirmPasswordMode(password: ParentalRestPassword) {
            password.mPasswordConfirmEditText?.setPasswordMode(true)
            password.mPasswordConfirmEditText?.invalidate()
        }

        private fun enableOldPinPasswordMode(password: ParentalRestPassword) {
            password.mPasswordOldPin?.setPasswordMode(true)
            password.mPasswordOldPin?.invalidate()
        }

        /**
         * Focus on the delete key turns on delete mode for the row picked by lineNumber (1 old, 2
         * new, anything else confirm). Losing focus clears delete mode on all three rows.
         */
        private fun onBoardFocusChanged(
            password: ParentalRestPassword,
            v: View?,
            hasFocus: Boolean
        ) {
            Timber.d("setOnFocus lister:  hasFocus: $hasFocus")
            if (hasFocus) {
                var delete: PasswordEditText?
                if (password.lineNumber == 1) {
                    delete = password.mPasswordOldPin
                } else if (password.lineNumber == 2) {
                    delete = password.mPasswordEditText
                } else {
                    delete = password.mPasswordConfirmEditText
                }
                if (delete == null) return
                delete.updateDeleteMode(true)
            } else {
                password.mPasswordOldPin?.updateDeleteMode(false)
                password.mPasswordEditText?.updateDeleteMode(false)
                password.mPasswordConfirmEditText?.updateDeleteMode(false)
            }
        }

        /**
         * Swaps the key background on D-pad centre down and up. It returns false in every case, so
         * the event is never consumed and the view still handles the key itself.
         */
        private fun onButtonKey(password: ParentalRestPassword, v: View, keyCode: Int, event: KeyEvent): Boolean {
            if (event.action == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                    Timber.tag(password.TAG)
                    Timber.i("onClick: is event.action%s", event.action)
                    v.background = password.resources.getDrawable(R.drawable.button_press_state)
                    return false
                }
            }
            if (event.action == KeyEvent.ACTION_UP) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                    Timber.tag(password.TAG)
                    Timber.i("onClick: is ACTION_UP%s", event.action)
                    v.background = password.resources.getDrawable(R.drawable.button_background)
                    return false
                }
            }
            return false
        }
    }

    override fun passwordFull(password: String?) {
        TODO("Not yet implemented")
    }
}
