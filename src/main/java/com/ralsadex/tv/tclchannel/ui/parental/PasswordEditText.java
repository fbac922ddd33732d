/*
 * A PIN box that takes input only through addPassword, deletePassword and clearPassword, and draws
 * everything itself in onDraw. onDraw never calls super, so the EditText's own text drawing never
 * shows. Each of the four cells gets an underline, and filled cells get a dot, except the newest
 * digit, which shows as text until passwordMode is set back to true. The line turns red after
 * setLineColor, until resetLineColor is called.
 */
package com.ralsadex.tv.tclchannel.ui.parental;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Four-digit PIN box filled from the on-screen keyboard. Each digit shows for a moment, then is
 * masked once the screen calls setPasswordMode(true); the listener gets the PIN at the fourth digit.
 */
public class PasswordEditText extends EditText {

    public interface PasswordFullListener {
        void passwordFull(String password);
    }

    private static final int PASSWORD_LENGTH = 4;

    private PasswordFullListener passwordFullListener;
    private boolean passwordMode = true;
    private boolean deleteMode = false;
    private boolean enableTrim = true;
    private boolean focusBorder = false;
    private boolean errorLine = false;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without focus, a cursor or a background, the box can't be typed into and shows only what
        // onDraw paints.
        setFocusable(false);
        setCursorVisible(false);
        setBackground(null);
    }

    public void setPasswordFullListener(PasswordFullListener listener) {
        this.passwordFullListener = listener;
    }

    public void addPassword(String number) {
        String content = getInputContent();
        // Input past four characters is dropped, so the listener is called once for each filling.
        if (content.length() >= PASSWORD_LENGTH) {
            return;
        }
        // addPassword turns passwordMode off, so the newest digit shows as text until the screen
        // masks it again.
        passwordMode = false;
        content = content + number;
        setText(content);
        // The check is length == 4, so a multi-character number that jumps past four ("12" +
        // "345") fills the box without calling the listener. The listener runs after setText, so a
        // listener that clears the box does so after it was filled.
        if (content.length() == PASSWORD_LENGTH && passwordFullListener != null) {
            passwordFullListener.passwordFull(content);
        }
    }

    public void deletePassword() {
        String content = getInputContent();
        if (content.length() > 0) {
            setText(content.substring(0, content.length() - 1));
        }
    }

    public void clearPassword() {
        setText("");
    }

    public String getInputContent() {
        // With trimming on, leading and trailing spaces don't count toward the four digits.
        String content = getText() == null ? "" : getText().toString();
        return enableTrim ? content.trim() : content;
    }

    public void setLineColor() {
        errorLine = true;
        invalidate();
    }

    public void resetLineColor() {
        errorLine = false;
        invalidate();
    }

    public void enableFocusBorder(boolean enable) {
        focusBorder = enable;
        invalidate();
    }

    public void updateDeleteMode(boolean delete) {
        deleteMode = delete;
        invalidate();
    }

    /**
     * Unlike updateDeleteMode, this only stores the flag and doesn't redraw.
     */
    public void setDeleteMode(boolean delete) {
        deleteMode = delete;
    }

    public boolean isDeleteMode() {
        return deleteMode;
    }

    public void setPasswordMode(boolean mode) {
        passwordMode = mode;
    }

    public boolean isEnableTrim() {
        return enableTrim;
    }

    public void setEnableTrim(boolean trim) {
        enableTrim = trim;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String content = getInputContent();
        // Each cell is a quarter of the width, with a gap of an eighth of a cell on each side. At
        // a width of 400, cell 0's line runs from 12.5 to 87.5.
        float cell = getWidth() / (float) PASSWORD_LENGTH;
        float gap = cell / 8;
        // All underlines are drawn 4 px above the bottom edge.
        float line = getHeight() - 4;
        paint.setTextSize(getTextSize());
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < PASSWORD_LENGTH; i++) {
            float left = i * cell + gap;
            float right = (i + 1) * cell - gap;
            // Line colour takes the first that applies: red for an error, then white when the
            // focus border is on, otherwise gray. The stroke is 4 px when the focus border is on,
            // otherwise 2 px.
            paint.setColor(errorLine ? Color.RED : (focusBorder ? Color.WHITE : Color.GRAY));
            paint.setStrokeWidth(focusBorder ? 4 : 2);
            canvas.drawLine(left, line, right, line, paint);
            if (i < content.length()) {
                paint.setColor(Color.WHITE);
                float x = (left + right) / 2;
                boolean last = i == content.length() - 1;
                // Every filled cell except the newest is a dot, a circle of a quarter of the text
                // size. The newest is drawn as its character only while passwordMode is false.
                if (passwordMode || !last) {
                    canvas.drawCircle(x, getHeight() / 2f, getTextSize() / 4, paint);
                } else {
                    // Shifting the baseline down by a third of the text size places the glyph
                    // roughly at the middle of the cell.
                    canvas.drawText(content.substring(i, i + 1), x, getHeight() / 2f + getTextSize() / 3, paint);
                }
            }
        }
    }
}
