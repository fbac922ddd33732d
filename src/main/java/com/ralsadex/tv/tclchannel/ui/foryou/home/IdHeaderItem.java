/*
 * A Leanback row header that also carries a string line id and exposes it, with the header name,
 * through IAbsLine. Callers can then identify lines by that string rather than the numeric header
 * id. Unlike ListRowLine, the title may be null.
 */
package com.ralsadex.tv.tclchannel.ui.foryou.home;

import androidx.leanback.widget.HeaderItem;

import com.ralsadex.tv.tclchannel.ui.live.item.IAbsLine;

public final class IdHeaderItem extends HeaderItem implements IAbsLine {
    private final String strId;

    public IdHeaderItem(long id, String name, String strId) {
        super(id, name);
        this.strId = strId;
    }

    @Override // com.ralsadex.tv.tclchannel.ui.live.item.IAbsLine
    public String getLineId() {
        return this.strId;
    }

    @Override // com.ralsadex.tv.tclchannel.ui.live.item.IAbsLine
    public String getLineTitle() {
        String name = getName();
        return name;
    }
}
