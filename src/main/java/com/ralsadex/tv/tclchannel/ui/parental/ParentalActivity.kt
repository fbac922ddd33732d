/*
 * Drives a parental PIN screen in which an on-screen keypad fills two PasswordEditText boxes,
 * first the new code and then its confirmation. onClick sends each key press to the first box
 * until it holds four characters, then to the confirm box, and uses lineNumber to move the focus
 * border between the boxes. When the confirm box's passwordFull fires, the MD5 hashes of both
 * entries are compared. A match switches kids mode, stores the mode and the hash, refreshes the
 * guide and history, and opens MainActivity; a mismatch flashes the confirm line and clears it.
 */
package com.ralsadex.tv.tclchannel.ui.parental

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
import androidx.fragment.app.FragmentActivity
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

class ParentalActivity: FragmentActivity(), View.OnClickListener, PasswordEditText.PasswordFullListener {

    private var TAG = ParentalActivity::class.java.simpleName
    /**
     * Holds the MD5 hash of the first entry rather than the digits, and stays null until that box
     * reports it is full.
     */
    private var createPassword: String? = null
    /**
     * Holds the hash of the confirm entry; the comparison in inputComplete runs against
     * createPassword.
     */
    private var confirmPassword: String? = null
    private var performFocus: TextView? = null
    private var mPasswordEditText: PasswordEditText? = null
    internal var mPasswordConfirmEditText: PasswordEditText? = null
    private var mKeyBoardView: LinearLayout? = null
    private var sh: SharedHelper? = null
    private var sideMenu: CustomNavigationMenu? = null
    private var favIcon: LinearLayoutCompat? = null
    /**
     * A value of 1 keeps the focus border on the first box and 2 keeps it on the confirm box; only
     * onClick changes it.
     */
    private var lineNumber = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_parental)

        initBoard()

    }


    /**
     * The views must be looked up before any listener is attached, and the !! on mKeyBoardView
     * throws if the layout has no left_input_box.
     */
    private fun initBoard() {
        mKeyBoardView = findViewById(R.id.left_input_box)
        sideMenu  = findViewById(R.id.nav_fragment)
        favIcon = sideMenu?.findViewById(R.id.favorite_layout)
        mPasswordEditText = findViewById(R.id.passwordEdt)
        mPasswordConfirmEditText = findViewById(R.id.passwordConfirm)

        mPasswordEditText?.setPasswordFullListener(this)
        mPasswordConfirmEditText?.setPasswordFullListener(this)

        // Walks the whole keypad tree so every key gets the D-pad and click handlers.
        setItemClickListener(mKeyBoardView!!)

        // Focus starts on the num5 key so that D-pad navigation has a starting point on the
        // keypad.
        performFocus = findViewById(R.id.num5)
        performFocus?.requestFocus()

        sh = SharedHelper()

        inputComplete()
        refreshMenu()

        mPasswordEditText?.enableFocusBorder(true)
        mPasswordConfirmEditText?.enableFocusBorder(false)

        // Delete mode is mirrored on both boxes while the delete key holds focus, and cleared on
        // both when focus leaves it.
        mKeyBoardView?.findViewById<View>(R.id.delete)?.setOnFocusChangeListener{ _, hasFocus ->
            Timber.d("setOnFocus lister:  hasFocus: $hasFocus")
            if (hasFocus) {
                mPasswordEditText?.updateDeleteMode(true)
                mPasswordConfirmEditText?.updateDeleteMode(true)
            }else {
                mPasswordEditText?.updateDeleteMode(false)
                mPasswordConfirmEditText?.updateDeleteMode(false)
            }
        }
    }


    private fun inputComplete() {


        // The first box only records its hash here; the comparison waits until the confirm box is
        // full.
        mPasswordEditText?.setPasswordFullListener(object : PasswordEditText.PasswordFullListener {
            override fun passwordFull(s: String?) {
                if (s != null) {
                    createPassword = Md5Encoder.getMD5(s)
                    Timber.tag(TAG)
                    Timber.d("createPassword entered")
                }
            }
        })

        mPasswordConfirmEditText?.setPasswordFullListener(object : PasswordEditText.PasswordFullListener {
            override fun passwordFull(s: String?) {

                // If s is null, confirmPassword keeps its earlier value and the comparison below
                // still runs.
                s?.let { confirmPassword = Md5Encoder.getMD5(s) }
                if (createPassword == confirmPassword) {
                    // kidsMode takes the value of DeviceProfile.modeFlag, not a fixed true.
                    DeviceProfile.kidsMode = DeviceProfile.modeFlag
                    Utils.writeToAWS("kids_mode",DeviceProfile.kidsMode.toString())
                    // The guide data is invalidated and the history is reloaded after kidsMode
                    // changes.
                    ProgramGuideManager.getInstance().invalidData()
                    HistoryManager.getInstance().loadHistory()
                    Utils.writeToAWS("md5_password", confirmPassword!!)

                    val intent = Intent(IdeoApp.getContext(), MainActivity()::class.java)
                    // SINGLE_TOP makes Android reuse a MainActivity already at the top of the
                    // task, which then gets this intent through onNewIntent.
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)

                    intent.putExtra("key_account", "true")

                    startActivity(intent)
                } else {
                    // On a mismatch the line colour is reset 1000 ms later on the main looper, but
                    // the confirm entry is cleared at once, and createPassword is kept so only the
                    // confirmation has to be typed again.
                    mPasswordConfirmEditText?.setLineColor()
                    val handler = Handler(Looper.getMainLooper())
                    handler.postDelayed({
                        mPasswordConfirmEditText?.resetLineColor()
                    }, 1000)
                    mPasswordConfirmEditText!!.clearPassword()
                }
            }
        })
    }

    private fun refreshMenu() {
        // Favourites are hidden in kids mode; when favIcon is null the safe call does nothing.
        if (DeviceProfile.kidsMode || favIcon == null) {
            favIcon?.visibility = View.GONE
        } else {
            favIcon?.visibility = View.VISIBLE
        }
    }

    /**
     * Recursive: every view, containers included, gets the key listener, but only leaf views get
     * the click listener. For example, keypad layout → row layout → digit key ends with onClick on
     * the key.
     */
    private fun setItemClickListener(v: View) {
        if (v != null) {
            v.setOnKeyListener { _: View?, keyCode: Int, event: KeyEvent -> onKeyboardKey(this, v, keyCode, event) }
        }
        if (v is ViewGroup) {
            val parent = v as ViewGroup
            for (i in 0 until parent.childCount) {
                val childView = parent.getChildAt(i)
                setItemClickListener(childView)

            }
        } else
            v.setOnClickListener(this)
    }

    override fun onClick(v: View) {

        // Presses go to the first box while its inputContent is shorter than 4. After "1234" is
        // entered, the length is 4 and the next press goes to the confirm box.
        if(mPasswordEditText?.inputContent?.length!! < 4) {
            if (v is TextView) {
                val src: CharSequence = (v as TextView).text.toString()
//            trim surrounding whitespace
                var dest = ""
                var startToCheck = 0
                var endToCheck = src.length - 1
                var checkSpace = false
                // First moves start past characters with code ≤ 0x20 (space and control
                // characters). At the first visible character checkSpace flips, and end then moves
                // back the same way. For " 7 ", start and end are both 1, giving "7". An all-blank
                // or empty label ends with start past end, so the result is "".
                while (startToCheck <= endToCheck) {
                    val c = src[if (!checkSpace) startToCheck else endToCheck]
                    if (c.code <= 0x20) {
                        if (checkSpace)
                            endToCheck--
                        else startToCheck++
                    } else {
                        if (checkSpace)
                            break
                        else checkSpace = true
                    }
                }
                dest = src.subSequence(startToCheck, endToCheck + 1).toString()

                mPasswordEditText!!.addPassword(dest)
            }
            // ImageView keys are the delete keys; since an ImageView is not a TextView, a press
            // either adds or deletes, never both.
            if (v is ImageView) {
                mPasswordEditText?.setDeleteMode(true)
                mPasswordEditText!!.deletePassword()
            }

            // Each press posts its own reset, so quick presses queue several resets 500 ms apart
            // from their presses.
            Handler(Looper.getMainLooper()).postDelayed({
//            delay to reset the mode
                mPasswordEditText?.setPasswordMode(true)
                mPasswordEditText?.invalidate()
            }, 500)
        } else {
            if (v is TextView) {
                val src: CharSequence = (v as TextView).text.toString()
//            trim surrounding whitespace
                var dest = ""
                var startToCheck = 0
                var endToCheck = src.length - 1
                var checkSpace = false
                while (startToCheck <= endToCheck) {
                    val c = src[if (!checkSpace) startToCheck else endToCheck]
                    if (c.code <= 0x20) {
                        if (checkSpace)
                            endToCheck--
                        else startToCheck++
                    } else {
                        if (checkSpace)
                            break
                        else checkSpace = true
                    }
                }
                dest = src.subSequence(startToCheck, endToCheck + 1).toString()

                mPasswordConfirmEditText!!.addPassword(dest)
            }

        // The empty check runs before any deletion in this branch. A delete on an empty confirm
        // box also removes a character from the first box, which lets the user back into the first
        // entry.
        val emptyConfirmTxt : Boolean = mPasswordConfirmEditText?.inputContent?.length == 0
            if (emptyConfirmTxt && v is ImageView) {
                mPasswordEditText!!.deletePassword()
            }
            if (v is ImageView) {
                mPasswordConfirmEditText!!.deletePassword()
            }
            Handler(Looper.getMainLooper()).postDelayed({
//            delay to reset the mode
                mPasswordConfirmEditText?.setPasswordMode(true)
                mPasswordConfirmEditText?.invalidate()
            }, 500)
        }

        val passwordEditText = mPasswordEditText
        if (passwordEditText != null) {
            // The threshold is 3 normally and 4 in delete mode. With lineNumber 1, three
            // characters in the first box keep the border there, while typing a fourth moves
            // lineNumber to 2. While deleting, up to four characters keep it on the first box.
            var threshold = 3
            if (passwordEditText.isDeleteMode)
                threshold = 4
            // This is the only way lineNumber returns to 1: the confirm box is empty and in delete
            // mode.
            if (mPasswordConfirmEditText?.text?.length == 0 && mPasswordConfirmEditText?.isDeleteMode == true)
                lineNumber = 1

            // Once lineNumber is 2, the else branch wins until the reset above, so the border
            // stays on the confirm box.
            if (passwordEditText.text.length <= threshold && lineNumber == 1) {
                mPasswordEditText?.enableFocusBorder(true)
                mPasswordConfirmEditText?.enableFocusBorder(false)
            } else {
                lineNumber = 2
                mPasswordEditText?.enableFocusBorder(false)
                mPasswordConfirmEditText?.enableFocusBorder(true)
            }
        }




    }

    /**
     * TalkBack status is reset each time this screen comes back to the foreground.
     */
    override fun onResume() {
        super.onResume()
        TalkBackManager.resetTalkBackStatus()
    }

    override fun passwordFull(s: String?) {
        TODO("Not yet implemented")
    }


    companion object {
        /**
         * Runs inside a.run so that resources and TAG resolve against the activity. DPAD_CENTER
         * down shows the pressed drawable and up restores the normal one. Every path returns
         * false, so the event is not consumed and the view's normal handling still delivers the
         * click to onClick.
         */
        @JvmStatic
        fun onKeyboardKey(a: ParentalActivity, v: View, keyCode: Int, event: KeyEvent): Boolean =
            a.run setOnKeyListener@{
                if (event.action == KeyEvent.ACTION_DOWN) {
                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_CENTER -> {
                            Timber.tag(TAG)
                            Timber.i("onClick: is event.action%s", event.action)
                            v.background = resources.getDrawable(R.drawable.button_press_state)
                            return@setOnKeyListener false
                        }
                    }
                } else if (event.action == KeyEvent.ACTION_UP) {
                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_CENTER -> {
                            Timber.tag(TAG)
                            Timber.i("onClick: is ACTION_UP%s", event.action)
                            v.background = resources.getDrawable(R.drawable.button_background)
                            return@setOnKeyListener false
                        }
                    }
                }
                false
            }
    }
}
