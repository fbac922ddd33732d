/*
 * Plays an interactive movie through the VOD screen it extends and guards each play, resume and
 * countdown entry point. The action goes to the superclass only when node content has been loaded;
 * otherwise an empty-content notice appears, and its confirm button ends the activity.
 * onCreateView reads the program's bundle id and asks a GameMovieManager for play nodes by that
 * id. The callback stores the result, which hasGameMovie then checks and serializes.
 */
package com.ralsadex.tv.tclchannel.ui.gamemovie;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralsadex.tv.plus.R;
import com.ralsadex.tv.tclchannel.network.model.gamemovie.GameMovieContent;
import com.ralsadex.tv.tclchannel.network.model.homepage.Drm;
import com.ralsadex.tv.tclchannel.network.model.livetv.Program;
import com.ralsadex.tv.tclchannel.ui.account.CommNoticeDialog;
import com.ralsadex.tv.tclchannel.ui.callback.ISideMenu;
import com.ralsadex.tv.tclchannel.ui.foryou.vod.GuessCard;
import com.ralsadex.tv.tclchannel.ui.foryou.vod.VodFragment;

import com.google.gson.Gson;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.ui.listeners.ContextClickListener;

public final class GameMovieFragment extends VodFragment {
    private static final String TAG = "GameMovieFragment";
    private CommNoticeDialog commDoingDialog;
    /**
     * Filled by either manager callback; until one of them has delivered content, every guarded
     * action shows the empty notice.
     */
    private GameMovieContent gameMovieContent;
    /**
     * Stays null when getProgram() returns null, and is passed to the manager as it is.
     */
    private String bundleId;
    private GameMovieManager gameMovieManager;


    /**
     * The same guard as the three overrides below: hasGameMovie both checks the content and stores
     * its JSON, so it runs before the superclass handler.
     */
    @Override
    public void onPlayAgainBtnClick() {
        if (hasGameMovie()) {
            super.onPlayAgainBtnClick();
        } else {
            showEmptyDialog();
        }
    }


    @Override
    public void onPlayBtnClick() {
        if (hasGameMovie()) {
            super.onPlayBtnClick();
        } else {
            showEmptyDialog();
        }
    }


    @Override
    public void onCardCountDownFinish(GuessCard guessCard) {
        Intrinsics.checkNotNullParameter(guessCard, "guessCard");
        if (hasGameMovie()) {
            super.onCardCountDownFinish(guessCard);
        } else {
            showEmptyDialog();
        }
    }


    @Override
    public void onResumeBtnClick() {
        if (hasGameMovie()) {
            super.onResumeBtnClick();
        } else {
            showEmptyDialog();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        View mView = super.onCreateView(inflater, container, savedInstanceState);

        Program program = getProgram();
        if (program != null) {
            bundleId = program.getBundleId();
        }

        gameMovieManager = new GameMovieManager();
        gameMovieManager.setCallBack(new GameMovieManager.GetGameMovieCallBack() {
            @Override
            public void getPlayNodesOneByNodeId(GameMovieContent gameMovieContent) {
                Intrinsics.checkNotNullParameter(gameMovieContent, "gameMovieContent");
                GameMovieFragment.this.gameMovieContent = gameMovieContent;
            }

            @Override
            public void getPlayNodesOneByBundleId(GameMovieContent gameMovieContent) {
                Intrinsics.checkNotNullParameter(gameMovieContent, "gameMovieContent");
                GameMovieFragment.this.gameMovieContent = gameMovieContent;
            }
        });
        // Registering the callback first means a result delivered during this call still reaches
        // the field.
        gameMovieManager.getPlayNodesOneByBundleId(bundleId);

        return mView;
    }


    /**
     * True only when the content has a detail whose next list holds at least one entry. On success
     * it also stores the content as JSON through setGameMovieContentString, so each call refreshes
     * that string from the current content. Example: a detail with an empty next list returns
     * false and stores nothing.
     */
    private final boolean hasGameMovie() {
        if (gameMovieContent != null) {
            if (gameMovieContent.getDetail() != null) {
                if (gameMovieContent.getDetail().getNext() != null) {
                    if (gameMovieContent.getDetail().getNext().size() > 0) {
                        String gsonPlayGameMovieContent = new Gson().toJson(gameMovieContent);
                        this.setGameMovieContentString(gsonPlayGameMovieContent);
                        return true;
                    }
                }
            }
        }
        return false;
    }


    private final void showEmptyDialog() {
        // Built once and reused, so repeated failed actions show the same dialog instead of
        // stacking new ones.
        if (commDoingDialog == null) {
            Context requireContext = requireContext();
            Intrinsics.checkNotNullExpressionValue(requireContext, "requireContext()");
            CommNoticeDialog dialog = new CommNoticeDialog(requireContext);
            dialog.setContentView(R.layout.dialog_common);
            dialog.setTitle(R.string.game_movie_empty_title);
            dialog.setNoticeContent(getString(R.string.game_movie_empty_content));
            String string = getString(R.string.warm_reminder_dialog_confirm);
            Intrinsics.checkNotNullExpressionValue(string, "getString(R.string.warm_reminder_dialog_confirm)");
            dialog.setBtnView(string, R.id.btn_okay, new ContextClickListener(dialog, this, 2));
            // Only the confirm button stays, and with cancelling turned off, Back cannot close the
            // notice.
            dialog.findViewById(R.id.btn_cancel).setVisibility(View.GONE);
            dialog.setCancelable(false);
            commDoingDialog = dialog;
        }

        Dialog dialog = commDoingDialog;
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Confirm handler: closes the notice and finishes the host activity if the fragment is still
     * attached.
     */
    public static final void onDialogConfirmClick(CommNoticeDialog dialog, GameMovieFragment fragment, View it) {
        Intrinsics.checkNotNullParameter(dialog, "dialog");
        Intrinsics.checkNotNullParameter(fragment, "fragment");
        dialog.dismiss();
        Activity activity = fragment.getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);
    public static final int $stable = 8;

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }

        /**
         * Arguments are stored only when programSerial is non-null; otherwise the fragment gets an
         * empty bundle, even though program is required.
         */
        public final GameMovieFragment newInstance(String programSerial, ISideMenu menuListener, String indexInfo, Program program, Drm drm) {
            Intrinsics.checkNotNullParameter(program, "program");
            GameMovieFragment fragment = new GameMovieFragment();
            Bundle args = new Bundle();
            if (programSerial != null) {
                args.putString("key_program", programSerial);
                args.putParcelable("Key_drm", drm);
                args.putString("key_program_indexinfo", indexInfo);
                args.putParcelable("key_vod_program", program);
            }
            fragment.setArguments(args);
            return fragment;
        }
    }
}
