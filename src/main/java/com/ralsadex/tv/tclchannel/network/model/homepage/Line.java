package com.ralsadex.tv.tclchannel.network.model.homepage;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One row of the home tab. The continue line shows the watch history. The cell size is given in
 * the server's units, 2.2 to a dp.
 */
public final class Line {
    @SerializedName("id")
    private String id;
    @SerializedName("title")
    private String title;
    @SerializedName("type")
    private String type;
    @SerializedName("cell_width")
    private int cellWidth;
    @SerializedName("cell_height")
    private int cellHeight;
    @SerializedName("cells")
    private List<Cell> cells;

    public final String getId() {
        return this.id;
    }

    public final String getTitle() {
        return this.title;
    }

    public final List<Cell> getCells() {
        return this.cells;
    }

    public final void setCells(List<Cell> cells) {
        this.cells = cells;
    }

    public final boolean isContinue() {
        return "continue".equals(this.type);
    }

    /**
     * The row id: the line id with its index, so two lines with one id still give two rows.
     */
    public final String getUiId(int index) {
        return this.id + "_" + index;
    }

    public final int getCellWidth() {
        return this.cellWidth;
    }

    public final int getCellHeight() {
        return this.cellHeight;
    }
}
