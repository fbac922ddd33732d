/*
 * A Leanback ListRow that also carries a string line id and exposes it through IAbsLine. Code can
 * then look up a row by that id, while the header item and adapter still drive its display.
 */
package com.ralsadex.tv.tclchannel.ui.foryou.home;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import com.ralsadex.tv.tclchannel.ui.live.item.IAbsLine;

public final class ListRowLine extends ListRow implements IAbsLine {
    private final String strLineId;

    public ListRowLine(long id, HeaderItem headerItem, ObjectAdapter adapter, String strLineId) {
        super(id, headerItem, adapter);
        this.strLineId = strLineId;
    }

    @Override // com.ralsadex.tv.tclchannel.ui.live.item.IAbsLine
    public String getLineId() {
        return this.strLineId;
    }

    @Override // com.ralsadex.tv.tclchannel.ui.live.item.IAbsLine
    public String getLineTitle() {
        // The header item must be non-null. When the header has no name, the line id is used as
        // the title so callers always get text back.
        String name = getHeaderItem().getName();
        return name != null ? name : this.strLineId;
    }
}
