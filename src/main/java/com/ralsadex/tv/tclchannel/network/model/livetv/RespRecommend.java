/*
 * Holds a recommendation response whose cells list Gson fills from the JSON key cells; the id
 * field has no annotation, so Gson maps it to the key id by its default naming.
 */
package com.ralsadex.tv.tclchannel.network.model.livetv;

import com.ralsadex.tv.tclchannel.network.model.Channel;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class RespRecommend {

    @SerializedName("cells")
    private List<Channel> cells;

    private String id;

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RespRecommend)) {
            return false;
        }
        // Only cells is compared, so two responses with different ids are still equal; hashCode
        // and toString also use cells alone.
        return Intrinsics.areEqual(this.cells, ((RespRecommend) obj).cells);
    }

    public final List<Channel> getCells() {
        return this.cells;
    }

    public final String getId() {
        return this.id;
    }

    public int hashCode() {
        List<Channel> list = this.cells;
        if (list == null) {
            return 0;
        }
        return list.hashCode();
    }

    public String toString() {
        return "RespRecommend(cells=" + this.cells + ')';
    }
}
