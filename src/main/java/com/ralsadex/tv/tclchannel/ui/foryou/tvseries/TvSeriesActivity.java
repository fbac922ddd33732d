/*
 * Hosts the series detail screen by reading the series program and an index from the launching
 * intent and building a TvSeriesFragment for them. The fragment is placed in fragment_container
 * unless a ForyouBaseFragment already sits there. Key presses go to that fragment first and reach
 * the activity only when the fragment does not handle them.
 */
package com.ralsadex.tv.tclchannel.ui.foryou.tvseries;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import timber.log.Timber;

import com.ralsadex.tv.plus.R;
import com.ralsadex.tv.tclchannel.network.model.livetv.Program;
import com.ralsadex.tv.tclchannel.ui.PlayableActivity;
import com.ralsadex.tv.tclchannel.ui.components.TalkBackManager;
import com.ralsadex.tv.tclchannel.ui.foryou.ForyouBaseFragment;

public final class TvSeriesActivity extends PlayableActivity {

    @Nullable
    private Program program;
    @Nullable
    private ForyouBaseFragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vod_detail);

        // The index defaults to 0 when the extra is absent. The program may be null, and then no
        // fragment is built.
        int indexInfo = getIntent().getIntExtra("key_program_indexinfo", 0);
        program = getIntent().getParcelableExtra("key_series_program");
        Timber.e("index Info = " + indexInfo);

        if (program != null) {
            fragment = TvSeriesFragment.Companion.newInstance(
                    getIntent().getData() != null ? getIntent().getData().getLastPathSegment() : null, null,
                    indexInfo, program);

        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        // After the activity is recreated, FragmentManager restores the fragment it already holds.
        // Reusing that fragment avoids adding a second copy, and the one just built is dropped.
        if (fragmentManager.findFragmentById(R.id.fragment_container) instanceof ForyouBaseFragment) {
            fragment = (ForyouBaseFragment) fragmentManager.findFragmentById(R.id.fragment_container);
        } else if(null!=fragment) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.fragment_container, fragment);
            transaction.commit();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (fragment != null && fragment.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        TalkBackManager.Companion.resetTalkBackStatus();
    }
}
