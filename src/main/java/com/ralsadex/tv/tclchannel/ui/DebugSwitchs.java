/*
 * Exposes developer toggles and tuning numbers read from Android system properties through
 * PropertyUtils, so behavior can be changed with adb setprop without a rebuild. Each static method
 * on the outer class forwards to the single Companion instance. Its methods make a fresh
 * PropertyUtils call every time and nothing is cached here, so the result reflects whatever
 * PropertyUtils returns at that moment. Keys use two prefixes, debug.tcl.channel. and
 * debug.tclchannel., and a key must match the code exactly to take effect.
 */
package com.ralsadex.tv.tclchannel.ui;

import com.ralsadex.tv.tclchannel.Constants;
import com.ralsadex.tv.tclchannel.PropertyUtils;

/**
 * Debug switches read from system properties, for example:
 *
 * adb shell setprop debug.tcl.tv.plus 1/0
 * adb shell setprop debug.tcl.channel.ttsdtime 1/0 # debug for tts stream download time.
 * adb shell setprop debug.tcl.channel.droom 1/0 # destroy chat room first.
 *
 * adb shell setprop debug.tclchannel.mtime -1
 * adb shell setprop debug.tclchannel.killself 1/0
 * adb shell setprop debug.tclchannel.nonce.show 1/0
 * adb shell setprop debug.tclchannel.master.url 1/0
 * adb shell setprop debug.tclchannel.livecdown 1/0
 * adb shell setprop debug.tclchannel.addfavtime -1
 * adb shell setprop debug.tclchannel.epgcache 2
 * adb shell setprop debug.tclchannel.env 2
 * adb shell setprop debug.tclchannel.book.quick 0/1
 * adb shell setprop debug.tclchannel.remote_config 0/1
 * adb shell setprop debug.tclchannel.remote_config_type 0/1/2
 * adb shell setprop debug.tclchannel.livetvp.item 0/1
 * adb shell setprop debug.tclchannel.seekunit 10
 * adb shell setprop debug.tclchannel.live.gofull 1/0
 * adb shell setprop debug.tclchannel.recommend.scale 3
 * adb shell setprop debug.tclchannel.liveinvalid 1
 *
 * adb shell setprop debug.tclchannel.aws 1/0
 * **/
public final class DebugSwitchs {
  /**
   * Single shared instance; the private constructor makes this field the only Companion. A few
   * switches (destoryChatRoomFirst, debugKillSelf, debugAWS, getRecommendScale) exist only there
   * and have no static forwarder on the outer class.
   */
  public static final Companion Companion = new Companion();

  // Kotlin callers reach the companion members through the class itself.
  public static boolean debugFlag() {
    return Companion.debugFlag();
  }

  public static boolean isFormatStreamUrl() {
    return Companion.isFormatStreamUrl();
  }

  public static int useTtsType() {
    return Companion.useTtsType();
  }

  public static boolean showNonce() {
    return Companion.showNonce();
  }

  public static boolean debugProgramAdapter() {
    return Companion.debugProgramAdapter();
  }

  public static boolean enableLiveCountDown() {
    return Companion.enableLiveCountDown();
  }

  public static boolean enableGoFullScreen() {
    return Companion.enableGoFullScreen();
  }

  public static long getEpgCache() {
    return Companion.getEpgCache();
  }

  public static int getDebugIdeoPostion() {
    return Companion.getDebugIdeoPostion();
  }

  public static String getTtsText() {
    return Companion.getTtsText();
  }

  public static int getTabConfigType() {
    return Companion.getTabConfigType();
  }

  public static boolean debugBookNotifyQuick() {
    return Companion.debugBookNotifyQuick();
  }

  public static boolean keepLiveInValid() {
    return Companion.keepLiveInValid();
  }

  public static boolean debugRemoteConfig() {
    return Companion.debugRemoteConfig();
  }

  public static int getRemoteConfigType() {
    return Companion.getRemoteConfigType();
  }

  public static boolean mockRecommendData() {
    return Companion.mockRecommendData();
  }

  public static boolean debugTtsStreamDownLoadTime() {
    return Companion.debugTtsStreamDownLoadTime();
  }

  public static boolean showUserId() {
    return Companion.showUserId();
  }

  public static boolean showDeviceId() {
    return Companion.showDeviceId();
  }

  public static boolean showChlBundleId() {
    return Companion.showChlBundleId();
  }

  public static int getServerType() {
    return Companion.getServerType();
  }

  public static int getSeekUnit() {
    return Companion.getSeekUnit();
  }

  public static boolean debugMasterURL() {
    return Companion.debugMasterURL();
  }

  public static long getDebugMaxTime() {
    return Companion.getDebugMaxTime();
  }

  public static int getDebugMaxTimeCountDown() {
    return Companion.getDebugMaxTimeCountDown();
  }

  public static long getAddFavPlayTime() {
    return Companion.getAddFavPlayTime();
  }

  public static final class Companion {
    private Companion() {
    }

    public final boolean debugFlag() {
      // Most boolean switches below pass "1" and "0" as the last two arguments. The three that
      // pass "1" twice (format, livecdown, live.gofull) differ only in that last argument.
      return PropertyUtils.isEnable("debug.tcl.tv.plus", "1","0");
    }

    public final boolean isFormatStreamUrl() {
      // Passes "1" as the last argument instead of "0", unlike the switches that follow the
      // debugFlag pattern.
      return PropertyUtils.isEnable("debug.tcl.channel.format", "1", "1");
    }

    public final int useTtsType() {
      return PropertyUtils.getInt("debug.tcl.channel.ideotts", -1);
    }

    public final boolean destoryChatRoomFirst() {
      return PropertyUtils.isEnable("debug.tcl.channel.droom", "1", "0");
    }

    public final long getDebugMaxTime() {
      // Returns long although the property is read as an int, so the value cannot go past the int
      // range. -1 is the value passed alongside the key, as in getAddFavPlayTime.
      return PropertyUtils.getInt("debug.tclchannel.mtime", -1);
    }

    public final int getDebugMaxTimeCountDown() {
      return PropertyUtils.getInt("debug.tclchannel.mtime.countdown", -1);
    }

    public final boolean debugKillSelf() {
      // Reads the property as a number with 1 passed alongside the key, then compares it to 1. Any
      // other number, such as 0 or -1, makes this false, not only 0.
      int killSelf = PropertyUtils.getInt("debug.tclchannel.killself", 1);
      return killSelf == 1;
    }

    public final boolean showNonce() {
      return PropertyUtils.isEnable("debug.tclchannel.nonce.show", "1", "0");
    }

    public final boolean debugProgramAdapter() {
      return PropertyUtils.isEnable("debug.tclchannel.livetvp.item", "1", "0");
    }

    public final boolean debugMasterURL() {
      return PropertyUtils.isEnable("debug.tclchannel.master.url", "1", "0");
    }

    public final boolean enableLiveCountDown() {
      return PropertyUtils.isEnable("debug.tclchannel.livecdown", "1", "1");
    }

    public final boolean enableGoFullScreen() {
      return PropertyUtils.isEnable("debug.tclchannel.live.gofull", "1", "1");
    }

    public final long getAddFavPlayTime() {
      return PropertyUtils.getInt("debug.tclchannel.addfavtime", -1);
    }

    public final long getEpgCache() {
      // Read as an int with 6 passed alongside the key and widened to long for callers.
      return PropertyUtils.getInt("debug.tclchannel.epgcache", 6);
    }

    public final int getServerType() {
      // 2 is passed alongside the key; the class javadoc example sets the same number.
      return PropertyUtils.getInt("debug.tclchannel.env", 2);
    }

    public final boolean debugAWS() {
      return PropertyUtils.isEnable("debug.tclchannel.aws", "1", "0");
    }

    public final int getDebugIdeoPostion() {
      return PropertyUtils.getInt("debug.tcl.channel.ideopos", -1);
    }

    public final String getTtsText() {
      // Text property; "her" is the second argument, given as a string like the key.
      String ttsText = PropertyUtils.get("debug.tcl.channel.ideotstring","her");
      return ttsText;
    }

    public final int getTabConfigType() {
      return PropertyUtils.getInt("debug.tclchannel.tab_config_type", 0);
    }

    public final boolean debugBookNotifyQuick() {
      return PropertyUtils.isEnable("debug.tclchannel.book.quick", "1", "0");
    }

    public final float getRecommendScale() {
      // getFloat takes its second argument as a string, "2" here, not as a float literal.
      return PropertyUtils.getFloat("debug.tclchannel.recommend.scale", "2");
    }

    public final int getSeekUnit() {
      // 10 is passed alongside the key, matching the class javadoc example.
      return PropertyUtils.getInt("debug.tclchannel.seekunit", 10);
    }

    public final boolean keepLiveInValid() {
      return PropertyUtils.isEnable("debug.tclchannel.liveinvalid", "1", "0");
    }

    public final boolean debugRemoteConfig() {
      return PropertyUtils.isEnable("debug.tclchannel.remote_config", "1", "0");
    }

    public final int getRemoteConfigType() {
      return PropertyUtils.getInt("debug.tclchannel.remote_config_type", 1);
    }

    public final boolean mockRecommendData() {
      return PropertyUtils.isEnable("debug.tclchannel.mock.recommend", "1", "0");
    }

    public final boolean debugTtsStreamDownLoadTime() {
      return PropertyUtils.isEnable("debug.tcl.channel.ttsdtime", "1", "0");
    }

    public final boolean showUserId() {
      return PropertyUtils.isEnable("debug.tcl.channel.uid","1","0");
    }

    public final boolean showDeviceId() {
      return PropertyUtils.isEnable("debug.tcl.channel.did","1","0");
    }

    public final boolean showChlBundleId() {
      // The && short-circuits, so when Constants reports the production server the property is
      // never read and the result is false whatever the setting.
      return !Constants.Companion.isProdServer() && PropertyUtils.isEnable("debug.tcl.channel.show.chl.bid","1","0");
    }
  }
}
