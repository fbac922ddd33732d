package com.ralsadex.tv.tclchannel.ui.foryou.utils;

import com.ralsadex.tv.tclchannel.network.model.livetv.Program;

/**
 * Base of the entities that load a program: each one answers its program and bundle id, null
 * until loaded.
 */
public abstract class ProgramEntity {
    public Program getProgram() {
        return null;
    }

    public String getBundleId() {
        return null;
    }
}
