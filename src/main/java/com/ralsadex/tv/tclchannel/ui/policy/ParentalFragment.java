/*
 * Parental-control panel that shows the signed-in account's masked email, marks kids or adult mode
 * as active, and wires the two mode rows to click handlers. The current mode is read from
 * DeviceProfile. Whether a PIN exists decides which pair of handlers is attached: without one, the
 * rows open ParentalActivity, and with one, they open ParentalSwitchMode. Each handler first sets
 * DeviceProfile's mode flag to the chosen side, true for kids and false for adult, and only then
 * starts its activity.
 */
package com.ralsadex.tv.tclchannel.ui.policy;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;

import timber.log.Timber;

import com.ralsadex.tv.plus.R;
import com.ralsadex.tv.tclchannel.Constants;
import com.ralsadex.tv.tclchannel.Utils;
import com.ralsadex.tv.tclchannel.network.model.user.LoggedInUser;
import com.ralsadex.tv.tclchannel.player.HistoryManager;
import com.ralsadex.tv.tclchannel.profile.DeviceProfile;
import com.ralsadex.tv.tclchannel.ui.live.ProgramGuideManager;
import com.ralsadex.tv.tclchannel.ui.parental.ParentalActivity;
import com.ralsadex.tv.tclchannel.ui.parental.ParentalSwitchMode;
import com.ralsadex.tv.tclchannel.ui.parental.SharedHelper;

public final class ParentalFragment extends Fragment {
    private final String TAG = "ParentalFragment";
    private View root;
    private SharedHelper sharedHelper;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.parental_item_switch, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        root = view;
        sharedHelper = new SharedHelper();
        initParental();
    }

    @SuppressLint("CutPasteId")
    private void initParental() {
        LinearLayoutCompat llAdult = (LinearLayoutCompat)root.findViewById(R.id.ll_adult);
        LinearLayoutCompat llKids = (LinearLayoutCompat)root.findViewById(R.id.ll_kids);
        View ivKids =  root.findViewById(R.id.iv_kids);
        View ivAdult =  root.findViewById(R.id.iv_adult);
        // Timber.tag applies only to the next log call, so it has to come directly before the
        // Timber.i line.
        Timber.tag(TAG);
        Timber.i("DeviceProfile.modeFlag%s", DeviceProfile.Companion.getModeFlag());
        TextView tv = (TextView) root.findViewById(R.id.parental_sign_email);
        String email = "";
        // With no logged-in user, or a null or empty user id, a fixed default string is shown
        // instead. Either way the text passes through getSecurityEmail before display.
        LoggedInUser user = Constants.Companion.getUSER();
        if (user != null) email = user.getUserId();
        // TextUtils.isEmpty already treats null as empty, so either check alone covers a null id.
        if (email ==null || TextUtils.isEmpty(email)) {
            email = "username@gmail.com";
        }
        email = Utils.Companion.getSecurityEmail(email);

        tv.setText(email);
        // In kids mode the kids marker shows and the adult one is hidden. INVISIBLE keeps the
        // hidden icon's space, so the row layout does not shift when the mode changes.
        if (DeviceProfile.Companion.getKidsMode()) {
            ivKids.setVisibility(View.VISIBLE);
            ivAdult.setVisibility(View.INVISIBLE);
            // Opening the panel in kids mode also calls loadHistory and invalidData on the shared
            // HistoryManager and ProgramGuideManager instances.
            final HistoryManager historyManager = HistoryManager.Companion.getInstance();
            historyManager.loadHistory();
            final ProgramGuideManager programGuideManager = ProgramGuideManager.Companion.getInstance();
            programGuideManager.invalidData();
        }
        else {
            ivKids.setVisibility(View.INVISIBLE);
            ivAdult.setVisibility(View.VISIBLE);
        }
        // Without a PIN the parental setup opens; with one the mode is switched
        if (Utils.Companion.hasPin() == false) {
            // A missing kids row is simply skipped, but a missing adult row ends setup early.
            // Neither case throws.
            if (llKids != null)
                llKids.setOnClickListener(view -> openParentalKidsScreen(this, view));
            if (llAdult == null) return;
            llAdult.setOnClickListener(view -> openParentalAdultScreen(this, view));
        } else {
            if (llKids != null)
                llKids.setOnClickListener(view -> openSwitchKidsScreen(this, view));
            if (llAdult == null) return;
            llAdult.setOnClickListener(view -> openSwitchAdultScreen(this, view));
        }

    }

    /**
     * Sets the mode flag to true for kids before ParentalActivity starts, so the flag is already
     * in place when that activity is created.
     */
    private static final void openParentalKidsScreen(final ParentalFragment fragment, View view) {
        final Intent intent = new Intent(fragment.getActivity(), ParentalActivity.class);
        DeviceProfile.Companion.setModeFlag(true);
        fragment.startActivity(intent);
    }

    /**
     * Same as the kids handler, except that it sets the flag to false for the adult side.
     */
    public static final void openParentalAdultScreen(final ParentalFragment fragment, View view) {
        final Intent intent = new Intent(fragment.getActivity(), ParentalActivity.class);
        DeviceProfile.Companion.setModeFlag(false);
        fragment.startActivity(intent);
    }

    /**
     * Sets the flag to false for adult and then opens ParentalSwitchMode, the screen used when a
     * PIN already exists.
     */
    private static final void openSwitchAdultScreen(final ParentalFragment fragment, View view) {
        DeviceProfile.Companion.setModeFlag(false);
        Intent parentalIntent = new Intent(fragment.getActivity(), ParentalSwitchMode.class);
        fragment.startActivity(parentalIntent);
    }

    /**
     * Sets the flag to true for kids and then opens ParentalSwitchMode.
     */
    private static final void openSwitchKidsScreen(final ParentalFragment fragment, View view) {
        DeviceProfile.Companion.setModeFlag(true);
        Intent parentalIntent = new Intent(fragment.getActivity(), ParentalSwitchMode.class);
        fragment.startActivity(parentalIntent);
    }
}
