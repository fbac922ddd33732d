/*
 * Lets the user pick a birth date from a system date picker and keeps the chosen date in three
 * forms: the edit text as MM-dd-yyyy, Constants.selectTime as yyyyMMdd and the stored
 * "register_Birthday" value as yyyy-MM-dd. On construction and on each click, the starting date
 * comes from the stored value when Constants.currentIndex is at least 1 and Constants.isSetData is
 * false, and from today otherwise. Each confirmed pick runs setTextDate, increments
 * Constants.currentIndex and then calls okClick. Fire TV devices and Android versions before R get
 * a default-themed picker placed near the top, and the others get a holo dark picker with extra
 * top margin on its positive button.
 */
package com.ralsadex.tv.tclchannel.ui.account

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.ralsadex.tv.plus.R
import com.ralsadex.tv.tclchannel.Constants
import com.ralsadex.tv.tclchannel.IdeoApp
import java.util.Calendar

class PickDateListener(
    private val context: Context,
    private val editText: EditText,
    private var password: String,
    private var okClick: () -> Unit
) : View.OnClickListener {
    private var TAG: String = "PickDateListener"
    private var americanBirthday: String = ""

    init {
        // The stored value must hold three dash-separated integers. Its month is 1-based, so 1 is
        // subtracted to give the 0-based month that setTextDate expects.
        if (Constants.currentIndex >= 1 && !Constants.isSetData) {
            val strData = IdeoApp.getStringData("register_Birthday")
            val temp = strData?.split("-")
            //yyyy-MM-dd
            val year = temp?.get(0)?.toInt()!!
            val month = temp?.get(1)?.toInt()!! - 1
            val day = temp?.get(2)?.toInt()!!
            setTextDate(year, month, day)
        } else {
            val calendar = Calendar.getInstance()
            val year = calendar.get(Calendar.YEAR)
            val month = calendar.get(Calendar.MONTH)
            val day = calendar.get(Calendar.DAY_OF_MONTH)
            setTextDate(year, month, day)
        }
    }

    /**
     * Finds the framework's date header view by resource name, because its id is not in the public
     * R class, and gives it the app's background.
     */
    private fun setDateTimeBackground(datePickerDialog: DatePickerDialog) {
        val dateId = Resources.getSystem().getIdentifier("date_picker_header_date", "id", "android")
        val dateView = datePickerDialog.datePicker.findViewById<TextView>(dateId)
        dateView.setBackgroundResource(R.drawable.date_picker_date_bg_sel)
    }

    @SuppressLint("SuspiciousIndentation")
    private fun setTextDate(year1: Int, month1: Int, day1: Int) {
        // month1 arrives 0-based, as from Calendar or the picker. For example, (2001, 2, 9)
        // becomes "03" and "09", which gives selectTime "20010309", the text "03-09-2001" and the
        // stored value "2001-03-09".
        val month1 = (month1 + 1).toString().padStart(2, '0')
        val day1 = day1.toString().padStart(2, '0')
        Constants.selectTime = "${year1}${month1}${day1}"
        americanBirthday = "$month1-$day1-$year1"
        editText.setText("$month1-$day1-$year1")
        val date = "$year1-$month1-$day1"
        IdeoApp.writeString("register_Birthday", date)
    }

    @SuppressLint("SuspiciousIndentation")
    override fun onClick(v: View) {
        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)
        val oldDate = editText.text.toString()
        var n = oldDate.length - 1;
        var index = 0;
        var isHaha = false;

        // trims leading and trailing whitespace
        while (index <= n) {
            // isHaha switches the scan from the front to the back. For "  03-09-2001 " this ends
            // with index 2 and n 11, giving "03-09-2001". Empty or all-blank text yields an empty
            // result.
            val isBlank = oldDate[if (!isHaha) index else n] <= ' '
            if (!isHaha) {
                if (!isBlank) isHaha = true else index++
            } else {
                if (!isBlank) break;
                n--;
            }
        }

        var result = oldDate.subSequence(index, n + 1).toString();
        // Moves the cursor to the trimmed length, and each pick restores the same position.
        editText.setSelection(result.length);
        var datePickerDialog: DatePickerDialog? = null

        if (Constants.currentIndex >= 1 && !Constants.isSetData) {

            val strData = IdeoApp.getStringData("register_Birthday")
            val temp = strData?.split("-")
            //yyyy-MM-dd
            val year = temp?.get(0)?.toInt()
            val month = temp?.get(1)?.toInt()
            val day = temp?.get(2)?.toInt()

            // The method returns after showing this picker, so the holo dialog below is not built.
            if (IdeoApp.areFiretv || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                val date = DatePickerDialog(context,
                    { view, year1, month1, day1 ->
                        setTextDate(year1, month1, day1)
                        Constants.currentIndex++
                        editText.setSelection(result.length);
                        okClick()
                    },
                    // on below line we are passing year, month and day for selected date in our date picker.
                    year!!, month!! - 1, day!!
                )
                setDateTimeBackground(date)
                // With gravity set to TOP, the y offset is measured from the window's top edge.
                date.window?.attributes?.let { attrs ->
                    attrs.x = 0
                    attrs.y = context.resources.getDimension(R.dimen.dimens_150dp).toInt()
                    date.window?.attributes = attrs
                    if (date.window != null) {
                        date.window?.setGravity(Gravity.TOP)
                    }
                }
                date.show()
                return
            }
            // If the stored year or day is missing, no dialog is built, getButton below yields
            // null and the method returns.
            datePickerDialog = year?.let {
                day?.let { it1 ->
                    DatePickerDialog(context, DatePickerDialog.THEME_HOLO_DARK,
                        { view, year1, month1, day1 ->
                            setTextDate(year1, month1, day1)
                            Constants.currentIndex++
                            editText.setSelection(result.length);
                            okClick()
                        },
                        // on below line we are passing year, month and day for selected date in our date picker.
                        it, month!! - 1, it1
                    )
                }
            }
            datePickerDialog?.show()
            // This is read after show, because the dialog creates its buttons only when shown.
            val button: Button? = datePickerDialog?.getButton(DatePickerDialog.BUTTON_POSITIVE)
            if (button == null) return
            val buttonLayoutParams: LinearLayout.LayoutParams =
                button.getLayoutParams() as LinearLayout.LayoutParams
            buttonLayoutParams.topMargin =
                context.resources.getDimension(R.dimen.dimens_10dp).toInt();
            button.setLayoutParams(buttonLayoutParams);
        } else {
            // Today's date seeds the picker here.
            if (IdeoApp.areFiretv || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                // on below line we are creating a variable for date picker dialog.
                val datePickerDialog = DatePickerDialog(context,
                    { view, year, month, day ->
                        setTextDate(year, month, day)
                        Constants.currentIndex++
                        editText.setSelection(result.length);
                        okClick()
                    },
                    // on below line we are passing year, month and day for selected date in our date picker.
                    year,
                    month,
                    day
                )
                setDateTimeBackground(datePickerDialog)
                datePickerDialog.window?.attributes?.let { attrs ->
                    attrs.x = 0
                    attrs.y = context.resources.getDimension(R.dimen.dimens_150dp).toInt()
                    datePickerDialog.window?.attributes = attrs
                    if (datePickerDialog.window != null) {
                        datePickerDialog.window?.setGravity(Gravity.TOP)
                    }
                }
                datePickerDialog.show()
                return
            }
            datePickerDialog = DatePickerDialog(context, DatePickerDialog.THEME_HOLO_DARK,
                { view, year1, month1, day1 ->
                    setTextDate(year1, month1, day1)
                    Constants.currentIndex++
                    editText.setSelection(result.length);
                    okClick()
                },
                // on below line we are passing year, month and day for selected date in our date picker.
                year, month, day
            )
            datePickerDialog.show()
            // Fetched after show for the same reason as in the stored-date branch.
            val button: Button? = datePickerDialog.getButton(DatePickerDialog.BUTTON_POSITIVE);
            if (button == null) return
            val buttonLayoutParams = button.getLayoutParams() as LinearLayout.LayoutParams;
            buttonLayoutParams.topMargin =
                context.resources.getDimension(R.dimen.dimens_10dp).toInt();
            button.setLayoutParams(buttonLayoutParams);
        }
    }

}
