package com.ralsadex.tv.tclchannel.ui.foryou.utils;

/**
 * Declares no state or behavior of its own.
 */
public abstract class ProgramEntity {
}
