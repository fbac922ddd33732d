/*
 * Wraps a VodDetailsView: the constructor inflates movie_detail_view into this layout and keeps a
 * reference to the child with the id vod_details_view. The getter returns that reference, and the
 * setter replaces it.
 */
package com.ralsadex.tv.tclchannel.ui.foryou.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.ralsadex.tv.plus.R;

@SuppressLint("MissingInflatedId")
public final class MovieDetailsView extends LinearLayout {

    public static final Companion Companion = new Companion();
    private static final String TAG = MovieDetailsView.class.getSimpleName();

    public MovieDetailsView(Context context, AttributeSet attrs) {
        // Passes 0 for both the default style attribute and the default style resource.
        this(context, attrs, 0, 0);
    }

    public MovieDetailsView(Context context, AttributeSet attrs,
                                  int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        View.inflate(context, R.layout.movie_detail_view, this);
        // The lookup runs once, right after inflation. A layout without this id would leave the
        // field null.
        vod_details_view = findViewById(R.id.vod_details_view);
    }


    public final VodDetailsView getVod_details_view() {
        return vod_details_view;
    }

    /**
     * Only the stored field is reassigned. The inflated child stays in the view hierarchy, and no
     * view is added or removed.
     */
    public final void setVod_details_view(VodDetailsView detailsView) {
        this.vod_details_view = detailsView;
    }

    private VodDetailsView vod_details_view;

    public static final class Companion {
        private Companion() {
        }
    }
}
