/*
 * Holds process-wide app state and configuration as static fields of one class, read and written
 * through a nested singleton companion and a set of static wrappers that delegate to it. Class
 * loading fixes the environment once: the companion is created first, the server type is read from
 * a debug switch, and the request header is derived. The trailing static block then picks the
 * poster base URL and stream addresses for that environment. Every accessor reads or writes the
 * outer static fields, so a caller sees the latest value set by any other. Field order matters
 * because static initializers run top to bottom.
 */
package com.ralsadex.tv.tclchannel;

import androidx.lifecycle.MutableLiveData;

import com.amazonaws.regions.Regions;
import com.ralsadex.tv.tclchannel.Constants.Companion.Server;
import com.ralsadex.tv.tclchannel.network.apiservice.NetworkUtils;
import com.ralsadex.tv.tclchannel.network.model.Channel;
import com.ralsadex.tv.tclchannel.network.model.livetv.Program;
import com.ralsadex.tv.tclchannel.network.model.user.LoggedInUser;
import com.ralsadex.tv.tclchannel.ui.DebugSwitchs;
import com.ralsadex.tv.tclchannel.ui.foryou.utils.StateStore;
import com.ralsadex.tv.tclchannel.ui.ideo.IdeoChatRoom;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * constant value
 */
public final class Constants {

    /**
     * Null until set; isUserTokenExpired reports a null user as not expired instead of
     * dereferencing it.
     */
    public static LoggedInUser USER = null;
    public static boolean isAppAlreadyLaunched = false;
    public static boolean isSetData = false;
    /**
     * Private, so reachable only through isPlayed and setPlayed on the companion or the static
     * wrappers.
     */
    private static boolean isPlayed = false;
    public static boolean signRoute = false;
    public static List<Channel> channels = null;
    public static Map<String, List<Program>> channelMap = null;
    public static int currentIndex = 0;
    public static boolean chooseVideoMode = false;
    public static Channel playingChannel = null;
    public static String currentPassword = "";
    public static String selectTime = "";
    private static String title = "";
    public static String programString = "";
    public static String infoStr = "";
    public static boolean keyIdeo = false;
    public static String inWorldAiPrivacy = "https://inworld.ai/privacy";
    public static String PUB_KEY = "";


    /**
     * Stream type 0; the exposure type declared further down is 1.
     */
    private static final int FIREHOSE_STREAM_TYPE_DEF = 0;
    /**
     * One poster base per environment; the static block picks one, passes it through
     * NetworkUtils.Companion.serverUrl and stores the result in BASE_POSTER_URL.
     */
    private static String BASE_POSTER_URL_DEV = "https://metadata-dev.example";
    private static String BASE_POSTER_URL_TEST = "https://metadata-test.example";
    private static String BASE_POSTER_URL_PROD = "https://cdn.example";

    /**
     * Its private constructor means the only instance is the Companion field created during class
     * loading, and its accessors operate on the outer class's static fields.
     */
    public static final class Companion {
        private Companion() {
        }

        /* enum representing the type of server we are talking to */
        public enum Server {
            DEV,
            TEST,
            PROD
        }

        // Builds the client credential that is Base64-encoded into the request header.
        private final String createFullClientType() {
            // Each replace runs on the previous step's output, so order matters: after the join
            // the plus sign is stripped, then lowercase z and uppercase T both end up as uppercase
            // Z.
            String secretPart = ",client_secret".replace(",", ":");
            String originalType = "client_id+".concat(secretPart);
            originalType = originalType.replace("+", "");
            originalType = originalType.replace("z", "Z");
            originalType = originalType.replace("T", "Z");
            // cutMagicNum applies three more ordered replacements before the result is
            // Base64-encoded into header.
            originalType = cutMagicNum(originalType);
            return originalType;
        }

        private final String cutMagicNum(String originalStr) {
            // Removing 64 runs before the 00 swap, so an input such as 6400 becomes 00 and then
            // oo; each replace changes every exact occurrence of its target.
            String str = originalStr.replace("64", "");
            // Every uppercase A becomes Z.
            str =  str.replace("A", "Z");
            str =  str.replace("00", "oo");
            return str;
        }
        private final Server getServerType() {
            // Maps the debug switch value to a server type.
            int serverType = DebugSwitchs.Companion.getServerType();
            // 0 gives DEV and 2 gives PROD; 1 and any other value, for example -1 or 5, reach TEST
            // through the shared case with default.
            switch (serverType) {
                case 0:
                    return Server.DEV;
                case 1:
                default: 
                    return Server.TEST;
                case 2:
                    return Server.PROD;
            }

        }
        /**
         * Null until the trailing static block runs, because BASE_POSTER_URL has no initializer.
         */
        public final String getBASE_POSTER_URL(){
            return BASE_POSTER_URL;
        }
        /**
         * Fixed once at class load, so a later change to the debug switch does not alter this
         * value or isProdServer.
         */
        public final Server getSERVER_TYPE() {
            return SERVER_TYPE;
        }

        /**
         * Reads and writes the outer static field directly, so the public field and these
         * accessors always share one value.
         */
        public final LoggedInUser getUSER() {
            return USER;
        }

        public final void setUSER(LoggedInUser user) {
            USER = user;
        }

        public final boolean isAppAlreadyLaunched() {
            return isAppAlreadyLaunched;
        }

        public final void setAppAlreadyLaunched(boolean launched) {
            isAppAlreadyLaunched = launched;
        }

        public final boolean isSetData() {
            return isSetData;
        }

        public final void setSetData(boolean setData) {
            isSetData = setData;
        }

        public final boolean isPlayed() {
            return isPlayed;
        }

        public final void setPlayed(boolean played) {
            isPlayed = played;
        }

        public final boolean getSignRoute() { return signRoute; }

        public final void setSignRoute(boolean s) {
            signRoute = s;
        }

        public final List<Channel> getChannels() {
            return channels;
        }

        public final void setChannels(List<Channel> list) {
            channels = list;
        }

        public final Map<String, List<Program>> getChannelMap() {
            return channelMap;
        }

        public final void setChannelMap(Map<String, List<Program>> map) {
            channelMap = map;
        }

        public final int getCurrentIndex() {
            return currentIndex;
        }

        public final void setCurrentIndex(int index) {
            currentIndex = index;
        }

        public final boolean getChooseVideoMode() {
            return chooseVideoMode;
        }

        public final void setChooseVideoMode(boolean mode) {
            chooseVideoMode = mode;
        }

        public final Channel getPlayingChannel() {
            return playingChannel;
        }

        public final void setPlayingChannel(Channel channel) {
            playingChannel = channel;
        }
        public final String getCurrentPassword() {
            return currentPassword;
        }

        public final void setCurrentPassword(String str) {
            currentPassword = str;
        }
        public final String getSelectTime() {
            return selectTime;
        }

        public final void setSelectTime(String str) {
            selectTime = str;
        }

        public final String getTitle() { return title; }

        public final void setTitle(String str) {
            title = str;
        }

        public final void setProgramString(String str) {
            programString = str;
        }
        public final String getInfoStr() { return infoStr; }

        public final void setInfoStr(String str) {
            infoStr = str;
        }

        public final boolean getKeyIdeo() { return keyIdeo; }

        public final void setKeyIdeo(boolean s) {
            keyIdeo = s;
        }

        public final String getInWorldAiPrivacy() {
            return inWorldAiPrivacy;
        }

        public final void setInWorldAiPrivacy(String str) {
            inWorldAiPrivacy = str;
        }

        public final String getPUB_KEY() {
            return PUB_KEY;
        }

        public final void setPUB_KEY(String pk) {
            PUB_KEY = pk;
        }

        /**
         * Computed once during class initialization from createFullClientType.
         */
        public final String getHeader() {
            return header;
        }

        public final boolean isProdServer() {
            return getSERVER_TYPE() == Server.PROD;
        }

        public final int getFIREHOSE_STREAM_TYPE_DEF() {
            return FIREHOSE_STREAM_TYPE_DEF;
        }

        public final int getFIREHOSE_STREAM_TYPE_EXPOSURE() {
            return FIREHOSE_STREAM_TYPE_EXPOSURE;
        }

        public final List<String> getFIREHOSE_STREAM_ADDR() {
            return FIREHOSE_STREAM_ADDR;
        }

        public final Regions getFIREHOSE_DEFAULT_REGION() {
            return FIREHOSE_DEFAULT_REGION;
        }



        public final boolean isUserTokenExpired() {
            LoggedInUser user = this.getUSER();
            // A missing user is logged as a warning and reported as not expired rather than
            // dereferenced.
            if (user == null) {
                Timber.w("check user token expired, but user is null.");
                return false;
            } else {
                // Logs the stored expiry next to the current time before the check.
                StringBuilder message = (new StringBuilder()).append("USER!!.expiredTime:");
                user = this.getUSER();
                message = message.append(user.getExpiredTime()).append(", ");
                long now = System.currentTimeMillis();
                Timber.d(message.append(now).toString());
                user = this.getUSER();
                // The comparison is inclusive and uses a fresh clock read: with an expiredTime of
                // 1000 and a current time of 1000 the token counts as expired, at 999 it does not.
                return user.getExpiredTime() <= System.currentTimeMillis();
            }
        }



        public final String getPosterUrl(String url) {
            // Null, empty, http or https, and android.resource values pass through unchanged,
            // since startsWith http also matches https.
            if ((url == null || url.length() == 0) || url.startsWith("http") || url.startsWith("android.resource")) {
                return url;
            }
            // Relative paths get the environment base prepended with no separator added, so base B
            // and path img/a.png give B followed directly by img/a.png.
            return this.getBASE_POSTER_URL()+url;
        }


        public final int getREQUEST_CODE_SIGIN_UP() {
            return REQUEST_CODE_SIGIN_UP;
        }

        public final int getREQUEST_CODE_SIGINUP_INPUT() {
            return REQUEST_CODE_SIGINUP_INPUT;
        }

        public final String getFIRETV_USER_AGENT() {
            return FIRETV_USER_AGENT;
        }

        public final String getKEY_NEED_GUIDE_RECOMMEND() {
            return KEY_NEED_GUIDE_RECOMMEND;
        }

        public final int getEROR_CODE_REGION_NOT_SUPPORT() {
            return EROR_CODE_REGION_NOT_SUPPORT;
        }

        public final String getKEY_CHNNEL_RECOMMEND_TYPE() {
            return KEY_CHNNEL_RECOMMEND_TYPE;
        }

        public final String getDEF_CHNNEL_RECOMMEND_TYPE() {
            return DEF_CHNNEL_RECOMMEND_TYPE;
        }

        public final String getPREF_KEY_FIRSTIDEO() {
            return PREF_KEY_FIRSTIDEO;
        }

        /**
         * The pref key for the last env.
         */
        public final String getPREF_KEY_LAST_ENV() {
            return PREF_KEY_LAST_ENV;
        }

        public final String getPREF_KEY_WIPDDATA_COGNITO() {
            return PREF_KEY_WIPDDATA_COGNITO;
        }

        public final String getPREF_KEY_INIT_COGNITO() {
            return PREF_KEY_INIT_COGNITO;
        }

        /**
         * Asks DebugSwitchs on every call, whereas the static DEBUG_FULL_SCREEN_PLAYER field
         * captured the value once at class load, so the two can differ if the switch changes.
         */
        public final boolean getDEBUG_FULL_SCREEN_PLAYER() {
            return DebugSwitchs.Companion.debugMasterURL();
        }

        public final long getLivetvClickTime() {
            return livetvClickTime;
        }

        public final void setLivetvClickTime(long l) {
            livetvClickTime = l;
        }

        public final IdeoChatRoom getIdeoChatRoom() {
            return ideoChatRoom;
        }

        public final int getCurrent_playing_channel_index() {
            return current_playing_channel_index;
        }

        public final void setCurrent_playing_channel_index(int current_playing_channel_index) {
            // The parameter shadows the field, so the qualified Constants name is needed to assign
            // the static.
            Constants.current_playing_channel_index = current_playing_channel_index;
        }

        public final long getSEEK_FORWARD_INCREMENT() {
            return SEEK_FORWARD_INCREMENT;
        }

        public final String getPLAYER_ACTIVITY_NAME() {
            return PLAYER_ACTIVITY_NAME;
        }


        public final MutableLiveData<Boolean> getSHOW_DID() {
            return SHOW_DID;
        }

    }

    /**
     * Must be created before SERVER_TYPE and header, whose initializers call methods on it; in
     * those expressions the name Companion refers to this field, not the nested class.
     */
    public static final Companion Companion = new Companion();

    /**
     * Evaluated once during class loading from the debug switch value.
     */
    public static final Server SERVER_TYPE = Companion.getServerType();

    /**
     * Assigned in the static block at the end of the class.
     */
    public static String BASE_POSTER_URL;

    /**
     * Observable flag that starts at false.
     */
    public static MutableLiveData<Boolean> SHOW_DID = new MutableLiveData<>(false);

    private static StateStore stateStore;

    /**
     * Standard Base64, with padding, of the UTF-8 bytes of the built client string; computed once
     * per class load.
     */
    public static final String header = Base64.getEncoder().encodeToString(Companion.createFullClientType().getBytes(StandardCharsets.UTF_8));


    /*
     * Amazon Firehose - describes integer value for stream type exposure
     */
    public static final int FIREHOSE_STREAM_TYPE_EXPOSURE = 1;

    /**
     * Chosen per environment in the static block from FlavorConstants.
     */
    public static List<String> FIREHOSE_STREAM_ADDR;

    /**
     * Blank final, so the static block must assign it exactly once.
     */
    public static final Regions FIREHOSE_DEFAULT_REGION;

    public static IdeoChatRoom ideoChatRoom;

    private static List<String> myFavoriteChannel;
    public static int current_playing_channel_index;

    public static final int REQUEST_CODE_SIGINUP_INPUT = 1001;
    public static final int REQUEST_CODE_SIGIN_UP = 1000;
    public static final String FIRETV_USER_AGENT = "Mozilla/5.0 (Linux; U; Android ANDROID_VER; en-us; AFTB Build/JDQ39) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 APP_NAME/APP_VER";
    public static final String KEY_NEED_GUIDE_RECOMMEND = "key_guide_live_recomm";
    public static final int EROR_CODE_REGION_NOT_SUPPORT = 403;
    public static final String KEY_CHNNEL_RECOMMEND_TYPE = "key_channel_recommend_type";
    public static final String DEF_CHNNEL_RECOMMEND_TYPE = "";

    public static final String PREF_KEY_FIRSTIDEO = "f_ideo";

    /**
     * The pref key for the last env.
     */
    private static final String PREF_KEY_LAST_ENV = "last_env";

    private static final String PREF_KEY_WIPDDATA_COGNITO = "widedata_cognito";

    private static final String PREF_KEY_INIT_COGNITO = "init_cognito";

    /**
     * Stays -1 until setLivetvClickTime stores a value.
     */
    public static long livetvClickTime = -1L;
    /**
     * Set in the static block from the debug seek unit.
     */
    public static long SEEK_FORWARD_INCREMENT;
    public static String PLAYER_ACTIVITY_NAME;

    // Static forms of the companion's members, for Kotlin callers.
    public static final boolean DEBUG_FULL_SCREEN_PLAYER = DebugSwitchs.Companion.debugMasterURL();

    /**
     * Each static wrapper forwards to the matching accessor on the single Companion instance, so
     * it reads and writes the same static fields.
     */
    public static LoggedInUser getUSER() { return Companion.getUSER(); }

    public static boolean isUserTokenExpired() { return Companion.isUserTokenExpired(); }

    public static String getPosterUrl(String url) { return Companion.getPosterUrl(url); }

    public static boolean isPlayed() { return Companion.isPlayed(); }

    public static void setPlayed(boolean played) { Companion.setPlayed(played); }

    public static List<Channel> getChannels() { return Companion.getChannels(); }

    public static void setChannels(List<Channel> list) { Companion.setChannels(list); }

    public static Map<String, List<Program>> getChannelMap() { return Companion.getChannelMap(); }

    public static void setChannelMap(Map<String, List<Program>> map) { Companion.setChannelMap(map); }

    public static void setChooseVideoMode(boolean mode) { Companion.setChooseVideoMode(mode); }

    public static void setPlayingChannel(Channel channel) { Companion.setPlayingChannel(channel); }

    public static void setTitle(String str) { Companion.setTitle(str); }

    public static void setProgramString(String str) { Companion.setProgramString(str); }

    public static void setInfoStr(String str) { Companion.setInfoStr(str); }

    public static void setLivetvClickTime(long l) { Companion.setLivetvClickTime(l); }

    public static void setCurrent_playing_channel_index(int index) { Companion.setCurrent_playing_channel_index(index); }

    static {
        // Runs after every field initializer above because it comes last in the class, so
        // SERVER_TYPE is already set here.
        String posterUrl;
        // DEV and PROD pick their own base; TEST and any other value fall to the test base.
        switch (SERVER_TYPE) {
            case DEV:
                posterUrl = BASE_POSTER_URL_DEV;
                break;
            case PROD:
                posterUrl = BASE_POSTER_URL_PROD;
                break;
            default:
                posterUrl = BASE_POSTER_URL_TEST;
        }
        // The chosen base goes through NetworkUtils.Companion.serverUrl before being stored.
        BASE_POSTER_URL = NetworkUtils.Companion.serverUrl(posterUrl);

        stateStore = new StateStore();



        // Initialize the FIREHOSE_STREAM_ADDR based on the environment
        switch (SERVER_TYPE) {

            // Same environment split as the poster URL, so both choices always follow the one
            // SERVER_TYPE value.
            case DEV:
                FIREHOSE_STREAM_ADDR = FlavorConstants.Companion.getFIREHOSE_STREAM_DEV();
                break;
            case PROD:
                FIREHOSE_STREAM_ADDR = FlavorConstants.Companion.getFIREHOSE_STREAM_PROD();
                break;
            default:
                FIREHOSE_STREAM_ADDR = FlavorConstants.Companion.getFIREHOSE_STREAM_TEST();
                break;
        }

        // The region is the same for every environment.
        FIREHOSE_DEFAULT_REGION = Regions.US_EAST_1;

        ideoChatRoom = new IdeoChatRoom();

        myFavoriteChannel = new ArrayList<>();
        // -1 is the starting value before any channel index is stored.
        current_playing_channel_index = -1;

        // The 1000L literal makes the product long, so a large seek unit cannot overflow int; a
        // seek unit of 10 gives 10000.
        SEEK_FORWARD_INCREMENT = 1000L * DebugSwitchs.Companion.getSeekUnit();
        PLAYER_ACTIVITY_NAME = "PlayerActivity";
    }
}
