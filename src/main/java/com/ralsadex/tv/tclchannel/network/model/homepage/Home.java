package com.ralsadex.tv.tclchannel.network.model.homepage;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The home tab: its id, name and the lines shown as rows.
 */
public final class Home {
    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("lines")
    private List<Line> lines;

    public final String getId() {
        return this.id;
    }

    public final String getName() {
        return this.name;
    }

    public final List<Line> getLines() {
        return this.lines;
    }

    /**
     * Puts the cell in place of the first cell equal to it (the same program id) in each line.
     */
    public final void updateRowFirstEquals(Cell cell) {
        if (this.lines == null) {
            return;
        }
        for (Line line : this.lines) {
            List<Cell> cells = line.getCells();
            int index = cells == null ? -1 : cells.indexOf(cell);
            if (index >= 0) {
                cells.set(index, cell);
            }
        }
    }
}
