/*
 * Binds a list of genre strings to RecyclerView rows, inflating one item_genre layout per row and
 * showing each string in that row's title view with its first letter capitalized. The constructor
 * stores the caller's list by reference, so getItemCount and each bind read whatever that list
 * holds at the time. The ViewHolder looks up the title view once, and onBindViewHolder reuses it.
 */
package com.ralsadex.tv.tclchannel.ui.player;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralsadex.tv.tclchannel.databinding.ItemGenreBinding;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class GenreItemRecyclerViewAdapter
        extends RecyclerView.Adapter<GenreItemRecyclerViewAdapter.ViewHolder> {

    private final List<String> values;


    public GenreItemRecyclerViewAdapter(List<String> values) {
        Intrinsics.checkNotNullParameter(values, "values");
        this.values = values;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        Intrinsics.checkNotNullParameter(parent, "parent");
        // attachToParent is false because RecyclerView adds the row to its parent itself.
        ItemGenreBinding binding =
                ItemGenreBinding.inflate(
                        LayoutInflater.from(parent.getContext()),
                        parent,
                        false
                );
        Intrinsics.checkNotNullExpressionValue(binding, "inflate(\n               \u2026      false\n            )");
        return new ViewHolder(binding);
    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        String item = values.get(position);
        // TextUtils.isEmpty is true for both null and "", so both cases take the first branch.
        boolean flag = TextUtils.isEmpty(item);
        TextView titleView = holder.getTitleView();

        // For an empty entry, no text is set and only the title's background is removed.
        if (flag) {
            titleView.setBackground(null);
        } else {
            // Kotlin's capitalize uppercases only the first character, so "drama" becomes "Drama"
            // and the rest stays as it was.
            titleView.setText(StringsKt.capitalize(item));
        }
    }

    @Override
    public int getItemCount() {
        return values.size();
    }


    /**
     * Keeps the title TextView found through the binding at construction, so binding a row does no
     * view lookup.
     */
    public final class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;

        public ViewHolder(ItemGenreBinding binding) {
            super(binding.getRoot());
            Intrinsics.checkNotNullParameter(binding, "binding");
            TextView title = binding.title;
            Intrinsics.checkNotNullExpressionValue(title, "binding.title");
            titleView = title;
        }

        public final TextView getTitleView() {
            return titleView;
        }

        @Override
        public String toString() {
            return super.toString() + " '" + ((Object) titleView.getText()) + '\'';
        }

    }

}
