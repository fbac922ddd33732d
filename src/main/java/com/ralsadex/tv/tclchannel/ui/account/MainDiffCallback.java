/*
 * DiffUtil item callback for string lists. Two entries count as the same item, and as having the
 * same contents, only when the strings are equal. Any changed text is therefore handled as a
 * removal plus an insertion rather than an update.
 */
package com.ralsadex.tv.tclchannel.ui.account;

import androidx.recyclerview.widget.DiffUtil;

import kotlin.jvm.internal.Intrinsics;

final class MainDiffCallback extends DiffUtil.ItemCallback<String> {

  public MainDiffCallback() {
  }

  @Override
  // androidx.recyclerview.widget.DiffUtil.ItemCallback
  public boolean areContentsTheSame(String oldItem, String newItem) {
    Intrinsics.checkNotNullParameter(oldItem, "oldItem");
    Intrinsics.checkNotNullParameter(newItem, "newItem");
    return Intrinsics.areEqual(oldItem, newItem);
  }

  @Override
  // androidx.recyclerview.widget.DiffUtil.ItemCallback
  public boolean areItemsTheSame(String oldItem, String newItem) {
    Intrinsics.checkNotNullParameter(oldItem, "oldItem");
    Intrinsics.checkNotNullParameter(newItem, "newItem");
    return Intrinsics.areEqual(oldItem, newItem);
  }
}
