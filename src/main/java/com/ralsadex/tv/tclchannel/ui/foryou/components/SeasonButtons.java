/*
 * A row with a back button and a radio group whose buttons are built from the seasons of the
 * VodEntity's series. setVodEntity rebuilds the group on each call, then checks and focuses the
 * entity's season index. Focus on any radio button also checks it, so moving the D-pad selection
 * changes the checked season. Clicks, focus changes and a center key on back all go to a single
 * Listener, which may be null, and every path checks it before calling.
 */
package com.ralsadex.tv.tclchannel.ui.foryou.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ralsadex.tv.plus.R;
import com.ralsadex.tv.tclchannel.ui.foryou.utils.VodEntity;

import java.util.List;

import app.tv.Season;
import app.ui.listeners.AccountKeyListener;

/**
 * A back button and one radio button per season of the series ("Season N"). Focus on a season
 * button is reported through {@link Listener#onFocusChanged(View, boolean)}, a click through
 * {@link Listener#onSeasonBtnClick(int)}, a center press on back through
 * {@link Listener#onBackBtnClick()}.
 */
public class SeasonButtons extends LinearLayout {
    private final RadioGroup radio_group;
    private final View btn_back;
    private Listener listener;
    private VodEntity vodEntity;

    public SeasonButtons(Context context) {
        this(context, null);
    }

    public SeasonButtons(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.season_buttons, this);
        radio_group = findViewById(R.id.radio_group);
        btn_back = findViewById(R.id.btn_back);
        btn_back.setOnKeyListener(new AccountKeyListener(this, 4));
        // The back button shares the focus handler; it is not a RadioButton, so it only reports
        // focus and checks nothing.
        btn_back.setOnFocusChangeListener(this::onButtonFocusChanged);
    }

    /** Back key handler of btn_back: a DPAD_CENTER key-up is a back click; the key is not consumed. */
    public static boolean handleBackKey(SeasonButtons sb, View view, int keyCode, KeyEvent event) {
        // Only the key-up of DPAD_CENTER counts, so one press fires once even though the down
        // event also arrives.
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                && sb.listener != null) {
            sb.listener.onBackBtnClick();
        }
        // Returning false leaves the key to the view's normal handling.
        return false;
    }

    private void onButtonFocusChanged(View view, boolean hasFocus) {
        if (hasFocus && view instanceof RadioButton) {
            ((RadioButton) view).setChecked(true);
        }
        if (listener != null) {
            listener.onFocusChanged(view, hasFocus);
        }
    }

    public RadioGroup getRadio_group() {
        return radio_group;
    }

    public View getBtn_back() {
        return btn_back;
    }

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public VodEntity getVodEntity() {
        return vodEntity;
    }

    /** Builds a button per season and checks and focuses the entity's current season. */
    public void setVodEntity(VodEntity vodEntity) {
        this.vodEntity = vodEntity;
        // Old buttons are removed first, so a second call replaces the buttons instead of adding
        // to them, and a null series leaves the group empty.
        radio_group.removeAllViews();
        List<Season> seasons = vodEntity.getTvSeri() == null ? null : vodEntity.getTvSeri().seasons;
        if (seasons == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < seasons.size(); i++) {
            RadioButton button = (RadioButton) inflater.inflate(R.layout.season_button_item, radio_group, false);
            // Each button needs its own id, or the RadioGroup cannot keep just one checked.
            button.setId(View.generateViewId());
            // The label uses the season's own number while a click reports the list index: for
            // seasons numbered 2 and 3, clicking Season 3 reports index 1.
            button.setText("Season " + seasons.get(i).seasonNumber);
            final int index = i;
            button.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onSeasonBtnClick(index);
                }
            });
            button.setOnFocusChangeListener(this::onButtonFocusChanged);
            radio_group.addView(button);
        }
        // An index outside 0 to count minus one, such as -1, checks and focuses nothing.
        int current = vodEntity.getSeasonIndex();
        if (current >= 0 && current < radio_group.getChildCount()) {
            RadioButton button = (RadioButton) radio_group.getChildAt(current);
            button.setChecked(true);
            // requestFocus also runs onButtonFocusChanged, which passes the focus on to the
            // listener.
            button.requestFocus();
        }
    }

    public interface Listener {
        void onFocusChanged(View view, boolean hasFocus);

        void onSeasonBtnClick(int seasonIndex);

        void onBackBtnClick();
    }
}
