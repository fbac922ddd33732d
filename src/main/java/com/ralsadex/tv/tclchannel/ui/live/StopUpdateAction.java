/*
 * Stateless function that cancels a recommend tile's pending refresh by calling onViewStopUpdate.
 * stopNewRecomendPlayingUpdate applies the single shared INSTANCE to each visible ItemHolder.
 */
package com.ralsadex.tv.tclchannel.ui.live;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class StopUpdateAction extends Lambda implements Function1 {
    public static final StopUpdateAction INSTANCE = new StopUpdateAction();

    public StopUpdateAction() {
        super(1);
    }

    @Override // kotlin.jvm.functions.Function1
    public Object invoke(Object obj) {
        invoke((RecommendAdapter.ItemHolder) obj);
        return Unit.INSTANCE;
    }

    public final void invoke(RecommendAdapter.ItemHolder itemHolder) {
        itemHolder.onViewStopUpdate();
    }
}
