/*
 * Screen that hosts a single detail fragment for a program passed in the launching intent, along
 * with optional DRM data. onCreate picks the fragment type from the intent. It then either adds
 * that fragment to the container or, after recreation, reuses the fragment already restored there.
 * Key and back presses are offered to the held fragment first, and onDestroy drops the reference
 * so later events fall through.
 */
package com.ralsadex.tv.tclchannel.ui.foryou.vod;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import timber.log.Timber;

import com.ralsadex.tv.plus.R;
import com.ralsadex.tv.tclchannel.network.model.homepage.Drm;
import com.ralsadex.tv.tclchannel.network.model.livetv.Program;
import com.ralsadex.tv.tclchannel.ui.PlayableActivity;
import com.ralsadex.tv.tclchannel.ui.components.TalkBackManager;
import com.ralsadex.tv.tclchannel.ui.foryou.ForyouBaseFragment;
import com.ralsadex.tv.tclchannel.ui.foryou.tvseries.TvDetailFragment;
import com.ralsadex.tv.tclchannel.ui.gamemovie.GameMovieFragment;
import com.ralsadex.tv.tclchannel.ui.ideo.IdeoFragment;

import com.google.gson.Gson;

import org.jetbrains.annotations.Nullable;

/**
 * VodActivity.java
 */
public final class VodActivity extends PlayableActivity {
    private ForyouBaseFragment fragment;
    private Drm drm;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isIdeo = false;
        this.setContentView(R.layout.activity_vod_detail);
        // The "key_ideo" flag outranks the program's own type. When it is set, IdeoFragment is
        // used even for a series or game movie.
        if (getIntent().getBooleanExtra("key_ideo", false)) {
            isIdeo = true;
        }
        // The DRM data may be absent, and it is passed to the fragment as it is.
        this.drm = getIntent().getParcelableExtra("Key_drm");
        String TAG = "VodActivity";
        Timber.Forest logger = Timber.Forest;
        logger.tag(TAG);
        logger.i("onCreate: %s", this.drm);

        Program vod = this.getIntent().getParcelableExtra("key_vod_program");
        logger.e("program ... " + new Gson().toJson(vod));
        // Choice order: ideo flag, then game movie, then series, then the plain VodFragment. A
        // null program skips both type checks and ends at VodFragment. Every branch passes the
        // same arguments: the data URI's last path segment (or null), null, the
        // "key_program_indexinfo" string, the program and the DRM.
        fragment = isIdeo ? IdeoFragment.Companion.newInstance(this.getIntent().getData() != null ? this.getIntent().getData().getLastPathSegment() : null, null, this.getIntent().getStringExtra("key_program_indexinfo"), vod, this.drm)
        : ((vod != null) && vod.isGameMovie()) ?
            GameMovieFragment.Companion.newInstance(this.getIntent().getData() != null ? this.getIntent().getData().getLastPathSegment() : null, null, this.getIntent().getStringExtra("key_program_indexinfo"), vod, this.drm) :
        ((vod != null) && vod.isSeries()) ?
                TvDetailFragment.Companion.newInstance(this.getIntent().getData() != null ? this.getIntent().getData().getLastPathSegment() : null, null, this.getIntent().getStringExtra("key_program_indexinfo"), vod, this.drm) :
                VodFragment.Companion.newInstance(this.getIntent().getData() != null ? this.getIntent().getData().getLastPathSegment() : null, null, this.getIntent().getStringExtra("key_program_indexinfo"), vod, this.drm);

        if (this.fragment != null) {
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            // On recreation the fragment manager has already restored the old fragment into the
            // container. Adopting it avoids adding a second one on top, and the freshly built
            // instance is discarded.
            if (savedInstanceState != null && fragmentManager.findFragmentById(R.id.fragment_container) instanceof ForyouBaseFragment) {
                this.fragment = (ForyouBaseFragment) fragmentManager.findFragmentById(R.id.fragment_container);
            } else {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                ForyouBaseFragment current = this.fragment;
                transaction.add(R.id.fragment_container, current, (String)null).commit();
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After this, onKeyDown and onBackPressed see null and go straight to or skip the
        // superclass.
        this.fragment = (ForyouBaseFragment) null;
    }

    @Override
    public boolean onKeyDown(int keyCode, @Nullable KeyEvent event) {
        ForyouBaseFragment current = this.fragment;
        // The fragment handles the key first. The activity's default handling runs only when there
        // is no fragment or the fragment returns false.
        return current != null && current.onKeyDown(keyCode, event) ? true : super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        ForyouBaseFragment current = this.fragment;
        // The activity's back handling runs only when the fragment returns true. A false result,
        // or no fragment at all, leaves the activity open.
        if (current != null && current.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Talk-back status is reset every time the screen returns to the foreground, not only on
        // first start.
        TalkBackManager.Companion.resetTalkBackStatus();
    }
}
