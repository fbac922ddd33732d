/*
 * Glide image target that puts each drawable it is handed into the wrapped ImageView and then runs
 * an optional no-argument callback. setCallback returns the same target, so it can be chained
 * before the target is passed to Glide.
 */
package com.ralsadex.tv.tclchannel.ui.components;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import kotlin.Unit;

import timber.log.Timber;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

import com.bumptech.glide.request.target.ImageViewTarget;

public final class SimpleViewTarget extends ImageViewTarget<Drawable> {
    private Function0<Unit> callback;

    private final ImageView imageView;

    public SimpleViewTarget(ImageView imageView) {
        super(imageView);
        Intrinsics.checkNotNullParameter(imageView, "imageView");
        this.imageView = imageView;
    }

    public final SimpleViewTarget setCallback(Function0<Unit> callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public void setResource(Drawable resource) {
        Timber.d("setResource: resource: " + resource);
        ((ImageView) this.view).setImageDrawable(resource);
        // The callback runs after every setResource call, not once per load, and is skipped while
        // none is set.
        Function0<Unit> function0 = this.callback;
        if (function0 != null) {
            function0.invoke();
        }
    }
}
