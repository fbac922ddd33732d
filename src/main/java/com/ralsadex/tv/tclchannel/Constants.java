package com.ralsadex.tv.tclchannel;

import androidx.lifecycle.o_2;

import com.amazonaws.regions.Regions;
import com.ralsadex.tv.tclchannel.Constants.Companion.Server;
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

import cf.a_2;

/**
 * constant value
 */
public final class Constants {

    private static LoggedInUser USER = null;
    private static boolean isAppAlreadyLaunched = false;
    private static boolean isSetData = false;
    private static boolean isPlayed = false;
    private static boolean signRoute = false;
    private static List<Channel> channels = null;
    private static Map<String, List<Program>> channelMap = null;
    private static int currentIndex = 0;
    private static boolean chooseVideoMode = false;
    private static Channel playingChannel = null;
    private static String currentPassword = "";
    private static String selectTime = "";
    private static String title = "";
    private static String programString = "";
    private static String infoStr = "";
    private static boolean keyIdeo = false;
    private static String InWorldAiPrivacy = "https://inworld.ai/privacy";
    private static String PUB_KEY = "";


    private static final int FIREHOSE_STREAM_TYPE_DEF = 0;
    private static String BASE_POSTER_URL_DEV = "https://metadata-dev.example";
    private static String BASE_POSTER_URL_TEST = "https://metadata-test.example";
    private static String BASE_POSTER_URL_PROD = "https://cdn.example";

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
            String secretPart = ",client_secret".replace(",", ":");
            String originalType = "client_id+".concat(secretPart);
            originalType = originalType.replace("+", "");
            originalType = originalType.replace("z", "Z");
            originalType = originalType.replace("T", "Z");
            originalType = cutMagicNum(originalType);
            return originalType;
        }

        /**
         * The order matters because removing "64" can join characters into a new "00". For
         * example, "0640" becomes "00" and then "oo".
         */
        private final String cutMagicNum(String originalStr) {
            String str = originalStr.replace("64", "");
            str =  str.replace("A", "Z");
            str =  str.replace("00", "oo");
            return str;
        }
        private final Server getServerType() {
            // Maps the debug switch value to a server type.
            int serverType = DebugSwitchs.Companion.getServerType();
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
        public final String getBASE_POSTER_URL(){
            return BASE_POSTER_URL;
        }
        public final Server getSERVER_TYPE() {
            return SERVER_TYPE;
        }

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
            return InWorldAiPrivacy;
        }

        public final void setInWorldAiPrivacy(String str) {
            InWorldAiPrivacy = str;
        }

        public final String getPUB_KEY() {
            return PUB_KEY;
        }

        public final void setPUB_KEY(String pk) {
            PUB_KEY = pk;
        }

        public final String getHeader() {
            return header;
        }

        public final boolean isProdServer() {
            // This depends on SERVER_TYPE, which is fixed when the class loads.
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



        /**
         * A missing user counts as not expired and is only logged as a warning.
         */
        public final boolean isUserTokenExpired() {
            LoggedInUser user = this.getUSER();
            if (user == null) {
                a_2.a.w("check user token expired, but user is null.");
                return false;
            } else {
                StringBuilder message = (new StringBuilder()).append("USER!!.expiredTime:");
                user = this.getUSER();
                message = message.append(user.getExpiredTime()).append(", ");
                long now = System.currentTimeMillis();
                a_2.a.d(message.append(now).toString());
                user = this.getUSER();
                // Expiry is compared against System.currentTimeMillis(). A token whose expiry
                // equals the current instant already counts as expired.
                return user.getExpiredTime() <= System.currentTimeMillis();
            }
        }



        /**
         * Null, empty, http or https, and android.resource values are returned unchanged. Any
         * other value is appended to the base with no separator added, so "img/a.jpg" becomes
         * BASE_POSTER_URL + "img/a.jpg".
         */
        public final String getPosterUrl(String url) {
            if ((url == null || url.length() == 0) || url.startsWith("http") || url.startsWith("android.resource")) {
                return url;
            }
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
            Constants.current_playing_channel_index = current_playing_channel_index;
        }

        public final long getSEEK_FORWARD_INCREMENT() {
            return SEEK_FORWARD_INCREMENT;
        }

        public final String getPLAYER_ACTIVITY_NAME() {
            return PLAYER_ACTIVITY_NAME;
        }


        public final o_2<Boolean> getSHOW_DID() {
            return SHOW_DID;
        }

    }

    public static final Companion Companion = new Companion();

    /**
     * This must follow the Companion line, because the Companion instance has to exist before its
     * method is called. It is read once at class load, so later changes to the debug switch do not
     * apply until the process restarts.
     */
    private static final Server SERVER_TYPE = Companion.getServerType();

    private static String BASE_POSTER_URL;

    private static o_2<Boolean> SHOW_DID = new o_2<>();

    private static StateStore stateStore;

    /**
     * This is built once at class load and must also follow the Companion line. It Base64-encodes
     * the UTF-8 bytes of the assembled client credential.
     */
    private static final String header = Base64.getEncoder().encodeToString(Companion.createFullClientType().getBytes(StandardCharsets.UTF_8));


    /*
     * Amazon Firehose - describes integer value for stream type exposure
     */
    private static final int FIREHOSE_STREAM_TYPE_EXPOSURE = 1;

    private static List<String> FIREHOSE_STREAM_ADDR;

    private static final Regions FIREHOSE_DEFAULT_REGION;

    private static IdeoChatRoom ideoChatRoom;

    private static List<String> myFavoriteChannel;
    private static int current_playing_channel_index;

    private static final int REQUEST_CODE_SIGINUP_INPUT = 1001;
    private static final int REQUEST_CODE_SIGIN_UP = 1000;
    private static final String FIRETV_USER_AGENT = "Mozilla/5.0 (Linux; U; Android ANDROID_VER; en-us; AFTB Build/JDQ39) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 APP_NAME/APP_VER";
    private static final String KEY_NEED_GUIDE_RECOMMEND = "key_guide_live_recomm";
    private static final int EROR_CODE_REGION_NOT_SUPPORT = 403;
    private static final String KEY_CHNNEL_RECOMMEND_TYPE = "key_channel_recommend_type";
    private static final String DEF_CHNNEL_RECOMMEND_TYPE = "";

    private static final String PREF_KEY_FIRSTIDEO = "f_ideo";

    /**
     * The pref key for the last env.
     */
    private static final String PREF_KEY_LAST_ENV = "last_env";

    private static final String PREF_KEY_WIPDDATA_COGNITO = "widedata_cognito";

    private static final String PREF_KEY_INIT_COGNITO = "init_cognito";

    private static long livetvClickTime = -1L;
    private static long SEEK_FORWARD_INCREMENT;
    private static String PLAYER_ACTIVITY_NAME;

    static {
        String posterUrl;
        // TEST and any other value fall to the default branch, so the poster base is always set.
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
        BASE_POSTER_URL = posterUrl;

        SHOW_DID.l(false);

        stateStore = new StateStore();



        // Initialize the FIREHOSE_STREAM_ADDR based on the environment
        switch (SERVER_TYPE) {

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

        FIREHOSE_DEFAULT_REGION = Regions.US_EAST_1;

        ideoChatRoom = new IdeoChatRoom();

        myFavoriteChannel = new ArrayList<>();
        // The value -1 stands until a channel index is set.
        current_playing_channel_index = -1;

        // The 1000L operand makes this a long multiplication, so a large seek unit cannot overflow
        // an int. A seek unit of 10 gives 10000.
        SEEK_FORWARD_INCREMENT = 1000L * DebugSwitchs.Companion.getSeekUnit();
        PLAYER_ACTIVITY_NAME = "PlayerActivity";
    }
}
