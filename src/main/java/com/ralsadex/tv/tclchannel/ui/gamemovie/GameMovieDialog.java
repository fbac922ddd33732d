/*
 * Shows a bottom-anchored dialog for one node of an interactive movie: either a horizontal row of
 * choices built from gameMoveDetail.getNext(), or, for the two evaluation-result node types, a
 * line of result text and no row. The constructor takes the node type and detail, and onCreateView
 * picks the branch and sizes the row through adjustLayoutWidth. It also passes the adapter's item
 * clicks to the OnClickListener from setOnClickListener. Key and cancel events go to the
 * DialogCallback or finish the host activity. onResume sets up the window each time the dialog
 * returns, and the pause, resume and destroy steps are passed to the adapter when one exists.
 */
package com.ralsadex.tv.tclchannel.ui.gamemovie;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;
import androidx.leanback.widget.HorizontalGridView;

import timber.log.Timber;

import app.ui.support.CommonUtils;

import com.ralsadex.tv.plus.R;
import com.ralsadex.tv.tclchannel.network.model.gamemovie.GameMoveDetail;
import com.ralsadex.tv.tclchannel.network.model.gamemovie.GameMovieContent;

import java.util.ArrayList;
import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

public final class GameMovieDialog extends DialogFragment {
    /**
     * Set by both constructors and used as the one-shot Timber tag before each log call.
     */
    private String TAG;
    /**
     * Chooses between the choice row and the evaluation result in onCreateView; for NORMAL nodes
     * it also lets adjustLayoutWidth show layoutContent.
     */
    private GameMovieManager.NODE_TYPE nodeType;
    private GameMoveDetail gameMoveDetail;
    /**
     * Created only on the choice-row path, so for evaluation nodes it stays null and the lifecycle
     * forwards below do nothing.
     */
    private GameMovieDialogAdapter gameMovieDialogAdapter;

    private TextView tvContent;
    private MarqueeTextView tvTitle;
    private HorizontalGridView hGridView;
    private FrameLayout evaluationLayout;
    private AppCompatTextView evaluationResult;
    private LinearLayout layoutContent;

    /**
     * Read by adjustLayoutWidth, the title step and the adapter; at its default 0 it selects the
     * 155dp-high row with the content area, while any other value gives the 40dp row with
     * layoutContent hidden.
     */
    private int layoutType;

    /**
     * Receives the outcomes of key presses on evaluation nodes; null until setDialogCallback is
     * called, and each use is null-checked.
     */
    private DialogCallback dialogCallback;


    /**
     * Both arguments are checked non-null here, so a dialog built this way always has the detail
     * that onCreateView reads.
     */
    public GameMovieDialog(GameMovieManager.NODE_TYPE nodeType, GameMoveDetail gameMoveDetail) {
        super();
        Intrinsics.checkNotNullParameter(nodeType, "nodeType");
        Intrinsics.checkNotNullParameter(gameMoveDetail, "gameMoveDetail");
        this.nodeType = nodeType;
        this.gameMoveDetail = gameMoveDetail;


        TAG = "GameMovieDialog";
    }

    /**
     * The system rebuilds a shown dialog with this constructor. Its node and callbacks stay with
     * the old player, so the rebuilt dialog closes itself in onCreate.
     */
    public GameMovieDialog() {
        super();
        TAG = "GameMovieDialog";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (gameMoveDetail == null) {
            dismissAllowingStateLoss();
        }
    }


    /**
     * Sizes the choice row from the layout type and the number of choices, in pixels from
     * dimension resources. For layoutType 0 the row is 155dp high and 217, 480 or 667dp wide for
     * one to three choices and 892dp otherwise, with 46dp item spacing for two and 8dp for other
     * counts above one. For any other type it is 40dp high and 250dp wide for one choice, or 600dp
     * with 100dp spacing otherwise. Example: type 0 with 2 choices gives 480dp by 155dp, 46dp
     * gaps, 36dp side margins, 10dp above and 20dp below.
     */
    private void adjustLayoutWidth(int layoutType, int size) {
        // Stays null if the grid was not found, and then no size is applied.
        ViewGroup.LayoutParams layoutParams = hGridView != null ? hGridView.getLayoutParams() : null;
        int sideMargin = (int) getResources().getDimension(R.dimen.dimens_36dp);
        int topMargin;
        int bottomMargin;
        if (layoutType == 0) {
            if (nodeType == GameMovieManager.NODE_TYPE.NORMAL) {
                if (layoutContent != null) {
                    layoutContent.setVisibility(View.VISIBLE);
                }
            }
            if (layoutParams != null) {
                layoutParams.height = (int) getResources().getDimension(R.dimen.dimens_155dp);
            }
            switch (size) {
                case 1:
                    if (layoutParams != null) {
                        layoutParams.width = (int) getResources().getDimension(R.dimen.dimens_217dp);
                    }
                    if (hGridView != null) {
                        hGridView.setLayoutParams(layoutParams);
                    }
                    break;
                case 2:
                    if (layoutParams != null) {
                        layoutParams.width = (int) getResources().getDimension(R.dimen.dimens_480dp);
                    }
                    if (hGridView != null) {
                        hGridView.setLayoutParams(layoutParams);
                    }
                    int space = (int) getResources().getDimension(R.dimen.dimens_46dp);
                    // RecyclerView keeps every decoration it is given, so each run of this method
                    // adds one more spacing on top of any added earlier.
                    HorizontalSpaceItemDecoration itemDecoration = new HorizontalSpaceItemDecoration(space);
                    hGridView.addItemDecoration(itemDecoration);
                    break;
                case 3:
                    if (layoutParams != null) {
                        layoutParams.width = (int) getResources().getDimension(R.dimen.dimens_667dp);
                    }
                    if (hGridView != null) {
                        hGridView.setLayoutParams(layoutParams);
                    }
                    int space1 = (int) getResources().getDimension(R.dimen.dimens_8dp);
                    HorizontalSpaceItemDecoration itemDecoration1 = new HorizontalSpaceItemDecoration(space1);
                    hGridView.addItemDecoration(itemDecoration1);
                    break;
                default:
                    if (layoutParams != null) {
                        layoutParams.width = (int) getResources().getDimension(R.dimen.dimens_892dp);
                    }
                    if (hGridView != null) {
                        hGridView.setLayoutParams(layoutParams);
                    }
                    int space2 = (int) getResources().getDimension(R.dimen.dimens_8dp);
                    HorizontalSpaceItemDecoration itemDecoration2 = new HorizontalSpaceItemDecoration(space2);
                    hGridView.addItemDecoration(itemDecoration2);
                    break;
            }
            topMargin = (int) getResources().getDimension(R.dimen.dimens_10dp);
            bottomMargin = (int) getResources().getDimension(R.dimen.dimens_20dp);
        } else {
            if (layoutContent != null) {
                layoutContent.setVisibility(View.GONE);
            }
            if (layoutParams != null) {
                layoutParams.height = (int) getResources().getDimension(R.dimen.dimens_40dp);
            }
            if(size==1){
                if (layoutParams != null) {
                    layoutParams.width = (int) getResources().getDimension(R.dimen.dimens_250dp);
                }
                if (hGridView != null) {
                    hGridView.setLayoutParams(layoutParams);
                }
            }else {
                if (layoutParams != null) {
                    layoutParams.width = (int) getResources().getDimension(R.dimen.dimens_600dp);
                }
                if (hGridView != null) {
                    hGridView.setLayoutParams(layoutParams);
                }
                int space = (int) getResources().getDimension(R.dimen.dimens_100dp);
                HorizontalSpaceItemDecoration itemDecoration = new HorizontalSpaceItemDecoration(space);
                hGridView.addItemDecoration(itemDecoration);
            }
            topMargin = (int) getResources().getDimension(R.dimen.dimens_40dp);
            // The slim row keeps equal 40dp space above and below.
            bottomMargin = topMargin;
        }
        // A new LinearLayout.LayoutParams carries over the width and height chosen above and adds
        // the margins; it replaces the params set inside the branches.
        LinearLayout.LayoutParams layoutParams1 = null;
        if (layoutParams != null) {
            layoutParams1 = new LinearLayout.LayoutParams(layoutParams.width, layoutParams.height);
        }
        if (layoutParams1 != null) {
            layoutParams1.setMargins(sideMargin, topMargin, sideMargin, bottomMargin);
        }
        if (hGridView != null) {
            hGridView.setLayoutParams(layoutParams1);
        }
    }

    @SuppressLint("MissingInflatedId")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // Inflated without attaching; the dialog fragment puts the returned view into its dialog.
        View view = inflater.inflate(R.layout.layout_game_movie, container, false);

        // Touches outside do not close the dialog, but Back can cancel it, which runs the cancel
        // listener below.
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            getDialog().setCanceledOnTouchOutside(false);
            getDialog().setCancelable(true);
        }
        layoutContent = view.findViewById(R.id.layout_content);
        tvTitle = (MarqueeTextView) view.findViewById(R.id.tv_title);
        tvContent = (TextView) view.findViewById(R.id.tv_content);
        hGridView = (HorizontalGridView) view.findViewById(R.id.h_grid_view);
        evaluationLayout = view.findViewById(R.id.evaluation_layout);
        evaluationResult = view.findViewById(R.id.evaluation_result);

        if (getDialog() != null) {
            // Cancelling closes the dialog and also finishes the host activity, which ends the
            // whole screen.
            getDialog().setOnCancelListener(di -> {
                Timber.Forest log = Timber.Forest;
                log.tag(TAG);
                log.i("setOnCancelListener KEYCODE_BACK");
                dismiss();
                requireActivity().finish();
            });

            // Acts only on key-up and only for the two evaluation-result node types: a D-pad press
            // dismisses the dialog and then reports onEvaluationResult, and Back reports onFinish.
            // Returning false also leaves each key to the dialog's normal handling, so Back still
            // cancels the dialog through the listener above.
            getDialog().setOnKeyListener((di, keyCode, event) -> {
                if (event != null && event.getAction() == KeyEvent.ACTION_UP) {
                    if (nodeType == GameMovieManager.NODE_TYPE.EVALUATION_RESULT_LIKE || nodeType == GameMovieManager.NODE_TYPE.EVALUATION_RESULT_DISLIKE) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_DPAD_UP:
                            case KeyEvent.KEYCODE_DPAD_LEFT:
                            case KeyEvent.KEYCODE_DPAD_RIGHT:
                            case KeyEvent.KEYCODE_DPAD_DOWN:
                            case KeyEvent.KEYCODE_DPAD_CENTER:
                                Timber.Forest log = Timber.Forest;
                                log.tag(TAG);
                                log.i("GameMovieDialog finish event = %s", event);
                                if (di != null) {
                                    di.dismiss();
                                }
                                if (dialogCallback != null) {
                                    dialogCallback.onEvaluationResult();
                                }
                                break;
                            case KeyEvent.KEYCODE_BACK:
                                if (dialogCallback != null) {
                                    dialogCallback.onFinish();
                                }
                                break;

                            default:
                                break;
                        }
                    }
                }
                return false;
            });
        }

        // Evaluation nodes show only the result text. LIKE reads the counter of the first next
        // entry and DISLIKE reads the second, so getNext() must hold one or two entries. A missing
        // detail passes null into the format.
        if (nodeType == GameMovieManager.NODE_TYPE.EVALUATION_RESULT_LIKE || nodeType == GameMovieManager.NODE_TYPE.EVALUATION_RESULT_DISLIKE) {
            if (nodeType == GameMovieManager.NODE_TYPE.EVALUATION_RESULT_LIKE) {
                if (evaluationResult != null) {
                    String format = getString(R.string.game_movie_like_result);
                    Intrinsics.checkNotNullExpressionValue(format, "getString(R.string.game_movie_like_result)");
                    Object[] objArr = {gameMoveDetail.getNext().get(0).getDetail()!=null? gameMoveDetail.getNext().get(0).getDetail().getCounter():null};
                    String format2 = String.format(format, Arrays.copyOf(objArr, objArr.length));
                    Intrinsics.checkNotNullExpressionValue(format2, "format(format, *args)");
                    evaluationResult.setText(format2);
                }
            } else {
                if (evaluationResult != null) {
                    String format3 = getString(R.string.game_movie_dislike_result);
                    Intrinsics.checkNotNullExpressionValue(format3, "getString(R.string.game_movie_dislike_result)");
                    Object[] objArr2 = {gameMoveDetail.getNext().get(1).getDetail()!=null? gameMoveDetail.getNext().get(1).getDetail().getCounter():null};
                    String format4 = String.format(format3, Arrays.copyOf(objArr2, objArr2.length));
                    Intrinsics.checkNotNullExpressionValue(format4, "format(format, *args)");
                    evaluationResult.setText(format4);
                }
            }

            // The choice row is hidden, so the result text is the content left to see.
            if(hGridView!=null){
                hGridView.setVisibility(View.GONE);
            }


        } else {
            if (evaluationLayout != null) {
                evaluationLayout.setVisibility(View.GONE);
            }


            // Choice-row path: each entry of getNext() becomes one grid item, and the entry count
            // drives the sizing.
            ArrayList<GameMovieContent> gameMovieNext = gameMoveDetail.getNext();
            String question = gameMoveDetail.getQuestion();
            Timber.Forest log = Timber.Forest;
            log.i(CommonUtils.logAndBuild(log, TAG, "gameMoveNext.size = ").append(gameMovieNext.size()).toString());
            adjustLayoutWidth(layoutType, gameMovieNext.size());

            // Only the layoutType 0 row shows the question as a title; the other layout hides the
            // content area.
            if (layoutType == 0) {
                Intrinsics.checkNotNull(tvTitle);
                tvTitle.setText(question);
            }

            Context requireContext = requireContext();
            Intrinsics.checkNotNullExpressionValue(requireContext, "requireContext()");
            gameMovieDialogAdapter = new GameMovieDialogAdapter(requireContext, nodeType, gameMoveDetail, gameMovieNext, layoutType);

            // Passes item clicks on with the current detail, the chosen entry and its position;
            // with no listener set, a click does nothing here.
            gameMovieDialogAdapter.setOnItemClickListener(new GameMovieDialogAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(GameMoveDetail lastGameMovieDetail, GameMovieContent nextContent, int position) {
                    Intrinsics.checkNotNullParameter(lastGameMovieDetail, "lastGameMovieDetail");
                    Intrinsics.checkNotNullParameter(nextContent, "nextContent");
                    OnClickListener onClickListener = GameMovieDialog.this.onClickListener;
                    if (onClickListener != null) {
                        onClickListener.onItemClick(lastGameMovieDetail, nextContent, position);
                    }
                }
            });

            Intrinsics.checkNotNull(hGridView);
            hGridView.setAdapter(gameMovieDialogAdapter);

            // Focus starts on the entry flagged defaultPlay, and the loop keeps the last flagged
            // one: with flags at positions 1 and 3 it selects 3, and with no flag it stays at 0.
            int defaultPlayContentPos = 0;
            for (int i = 0, n = gameMovieNext.size(); i < n; i++) {
                GameMovieContent gameMovieContent = gameMovieNext.get(i);
                Intrinsics.checkNotNullExpressionValue(gameMovieContent, "gameMoveNext[index]");
                if (gameMovieContent.getDefaultPlay()) {
                    defaultPlayContentPos = i;
                }

            }
            Intrinsics.checkNotNull(hGridView);
            hGridView.setSelectedPosition(defaultPlayContentPos);


        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Timber.Forest log = Timber.Forest;
        log.tag(TAG);
        log.i("onDestroy");
        // Null for evaluation nodes, where no adapter is created.
        if (gameMovieDialogAdapter != null) {
            gameMovieDialogAdapter.onDestroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (gameMovieDialogAdapter != null) {
            gameMovieDialogAdapter.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Timber.Forest log = Timber.Forest;
        log.tag(TAG);
        log.i("onResume");
        // A dialog is required here; checkNotNull throws if there is none.
        Dialog dialog = getDialog();
        Intrinsics.checkNotNull(dialog);
        Window window = dialog.getWindow();
        setShowsDialog(true);
        // The window is set again on each resume: transparent background, anchored to the bottom,
        // fully opaque, as wide as the display, and using the style's window animations.
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.windowAnimations = R.style.CustomHorizontalGridView_1;
            layoutParams.gravity = Gravity.BOTTOM;
            layoutParams.alpha = 1.0f;
            layoutParams.width = window.getWindowManager().getDefaultDisplay().getWidth();

            window.setAttributes(layoutParams);
        }
        super.onResume();
        if (gameMovieDialogAdapter != null) {
            gameMovieDialogAdapter.onResume();
        }
    }


    /**
     * Receives choice clicks passed on from the adapter.
     */
    public interface OnClickListener {
        void onItemClick(GameMoveDetail lastGameMovieDetail, GameMovieContent content, int position);
    }


    /**
     * Read when a click arrives, not when the adapter listener is registered, so a listener set
     * after onCreateView still gets clicks.
     */
    private OnClickListener onClickListener;


    public final void setOnClickListener(OnClickListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        onClickListener = listener;
    }


    /**
     * Reports how an evaluation-result node ends: onEvaluationResult after a D-pad press has
     * dismissed the dialog, onFinish on Back.
     */
    public interface DialogCallback {
        void onEvaluationResult();

        void onFinish();
    }





    /**
     * Events that arrive before this is called are dropped by the null checks.
     */
    public final void setDialogCallback(DialogCallback listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        dialogCallback = listener;
    }

}
