/*
 * Attribute id arrays for five custom views, in the shape Android resource classes use with
 * obtainStyledAttributes. An attribute's position in its array is the index used to read it from
 * the returned TypedArray.
 */
package com.ralsadex.tv.tclchannel;

public final class R$styleable {
    public static final int[] CEditText = {2130968759, 2130968761, 2130968839, 2130968973, 2130968978, 2130969051, 2130969101, 2130969202, 2130969205, 2130969474, 2130969499, 2130969580, 2130969591};
    public static final int[] DefaultCornerTimeBar = {2130968825, 2130968826, 2130968827, 2130968828, 2130968829, 2130968830, 2130968831, 2130968832, 2130968833, 2130968834, 2130968835, 2130968836, 2130968837, 2130968838};
    public static final int[] RoundedImageView = {2130968824, 2130969399, 2130969405};
    public static final int[] TButton = {2130969069, 2130969548, 2130969552, 2130969593};
    public static final int[] TCountDown = {2130969647};
}
