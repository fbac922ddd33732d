package com.ralsadex.tv.tclchannel.ui.account;

import androidx.recyclerview.widget.DiffUtil;

import kotlin.jvm.internal.Intrinsics;

/**
 * Items are plain strings, so identity and content both reduce to string equality; equal strings
 * count as the same, unchanged item.
 */
final class MainDiffCallback extends DiffUtil.ItemCallback<String> {

  public MainDiffCallback() {
  }

  @Override
  // androidx.recyclerview.widget.DiffUtil.ItemCallback
  public boolean areContentsTheSame(String oldItem, String newItem) {
    Intrinsics.f(oldItem, "oldItem");
    Intrinsics.f(newItem, "newItem");
    return Intrinsics.a(oldItem, newItem);
  }

  @Override
  // androidx.recyclerview.widget.DiffUtil.ItemCallback
  public boolean areItemsTheSame(String oldItem, String newItem) {
    Intrinsics.f(oldItem, "oldItem");
    Intrinsics.f(newItem, "newItem");
    return Intrinsics.a(oldItem, newItem);
  }
}
