/*
 * Declares the callback that receives onPlayMax with a type code: TYPE_LONG_PLAY is 100 and
 * TYPE_ADD_FAV_PLAY_MAX is 101.
 */
package com.ralsadex.tv.tclchannel.ui.player;

public interface IPlayerTimeListener {

    // qualified so that the field's own name is not a self-reference in its initializer
    Companion Companion = IPlayerTimeListener.Companion.INSTANCE;

    int TYPE_LONG_PLAY = 100;

    int TYPE_ADD_FAV_PLAY_MAX = 101;
    
    void onPlayMax(int type);
    
    /**
     * Repeats the same two codes behind getters.
     */
    final class Companion {
        private static final int TYPE_LONG_PLAY = 100;
        
        private static final int TYPE_ADD_FAV_PLAY_MAX = 101;
        
        static final Companion INSTANCE = new Companion();
        
        private Companion() {
        }
        
        public final int getTYPE_LONG_PLAY() {
            return TYPE_LONG_PLAY;
        }
        
        public final int getTYPE_ADD_FAV_PLAY_MAX() {
            return TYPE_ADD_FAV_PLAY_MAX;
        }
    }
}
