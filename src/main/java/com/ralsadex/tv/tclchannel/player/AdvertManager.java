/*
 * Keeps a registry of advert programs keyed by program id, each holding a map from start time to a
 * scheduled ExoPlayer PlayerMessage, plus the data classes for VAST advert timing. The one
 * AdvertManager comes from Companion.getAdvertManager, which also holds a shared VASTContent and a
 * debug flag read once when Companion is loaded. Callers register a program with setProgramAdvert,
 * then fetch its message for a start time with getProgramPlayerMessgae; parseVASTNoDurationAdvert
 * wraps a list of advert times into a fresh VASTContent.
 */
package com.ralsadex.tv.tclchannel.player;

import com.ralsadex.tv.tclchannel.ui.DebugSwitchs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import timber.log.Timber;

import app.ui.support.CommonUtils;

import com.google.android.exoplayer2.PlayerMessage;

public final class AdvertManager {
    public static final Companion Companion = new Companion();

    /**
     * Insertion-ordered, so callers of getProgramAdvert iterate programs in the order they were
     * first registered.
     */
    private Map<String, AdvertProgram> advertProgramMap;

    private AdvertManager() {
        advertProgramMap = new LinkedHashMap<>();
    }

    public static final class AdvertProgram {
        /**
         * Start time to the player message for that slot; null until setAdvertProgramTimeMap is
         * called, which getProgramPlayerMessgae treats as no message.
         */
        private Map<Long, PlayerMessage> advertProgramTimeMap;

        public final void setSet(Boolean set) {
            isSet = set;
        }

        public final void setProgramId(String programId) {
            this.programId = programId;
        }

        private String programId;

        public AdvertProgram() {
            this.isSet = false;
        }

        /**
         * Starts false from the constructor; setSet can store null because the field is a boxed
         * Boolean.
         */
        private Boolean isSet;

        public final Map<Long, PlayerMessage> getAdvertProgramTimeMap() {
            return this.advertProgramTimeMap;
        }

        public final void setAdvertProgramTimeMap(Map<Long, PlayerMessage> advertProgramTimeMap) {
            this.advertProgramTimeMap = advertProgramTimeMap;
        }


    }

    public final static class VASTContent implements Serializable {
        private List<VASTAdvertTime> vastAdvertTimeList;

        public VASTContent() {
            vastAdvertTimeList = new ArrayList<>();
        }

        public final List<VASTAdvertTime> getVastAdvertTimeList() {
            return vastAdvertTimeList;
        }

        public final void setVastAdvertTimeList(List<VASTAdvertTime> vastAdvertTimeList) {
            this.vastAdvertTimeList = vastAdvertTimeList;
        }
    }

    public static final class VASTAdvertTime implements Serializable {
        private boolean isOnlyAdvertUrl;

        /**
         * Defaults are a duration of -1 and an empty URL, with start and end times left at 0 and
         * isOnlyAdvertUrl at false.
         */
        public VASTAdvertTime() {
            duration = -1;
            advertUrl = "";
        }

        public VASTAdvertTime(
                long startTime,
                long endTime,
                long duration,
                String advertUrl,
                boolean isOnlyAdvertUrl
        ) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.duration = duration;
            this.advertUrl = advertUrl;
            this.isOnlyAdvertUrl = isOnlyAdvertUrl;
        }

        public final long getStartTime() {
            return startTime;
        }

        private long startTime;

        public final String getAdvertUrl() {
            return advertUrl;
        }

        private long endTime;
        private long duration;
        private String advertUrl;

        @Override
        public String toString() {
            return "[" + "startTime = " + startTime + ", endTime = " + endTime + "]" +
                    ", duration = " + duration +
                    ", isOnlyAdvertUrl = " + isOnlyAdvertUrl +
                    "]";

        }
    }

    public static final class Companion {
        private Companion() {
        }

        private static AdvertManager advertManager;

        private static VASTContent vastContent;

        public final VASTContent getVastContent() {
            return vastContent;
        }

        public final void setVastContent(VASTContent vastContent) {
            this.vastContent = vastContent;
        }

        static private boolean DEBUG = DebugSwitchs.Companion.debugFlag();

        public final boolean getDEBUG() {
            return this.DEBUG;
        }

        /**
         * Any non-negative type counts as an advert: 0 and 5 give true, -1 gives false.
         */
        public final boolean isAdType(int advertType) {
            if (advertType >= 0) {
                return true;
            }

            return false;
        }

        public final AdvertManager getAdvertManager() {
            if (advertManager == null) {
                advertManager = new AdvertManager();
            }
            return advertManager;
        }

    }

    /**
     * Walks program id, then time map, then start time; a missing program, an unset time map or no
     * entry for that exact start time each yields null. The long key is boxed, so it must equal a
     * stored key exactly.
     */
    public final PlayerMessage getProgramPlayerMessgae(String programId, long startTime) {
        Intrinsics.checkNotNullParameter(programId, "programId");
        if (advertProgramMap != null) {
            AdvertProgram program = advertProgramMap.get(programId);
            if (program != null) {
                Map<Long, PlayerMessage> timeMap = program.getAdvertProgramTimeMap();
                if (timeMap != null) {
                    return timeMap.get(startTime);
                }
            }
        }
        return null;
    }

    public final Map<String, AdvertProgram> getProgramAdvert() {
        return advertProgramMap;
    }

    public final void setProgramAdvert(String programId, AdvertProgram advertProgram) {
        Intrinsics.checkNotNullParameter(programId, "programId");
        Intrinsics.checkNotNullParameter(advertProgram, "advertProgram");
        // First registration wins: a second call with the same id keeps the existing program, so a
        // program is never replaced through this method.
        if (advertProgramMap != null && !advertProgramMap.containsKey(programId)) {
            advertProgramMap.put(programId, advertProgram);
        }
    }

    public final Boolean isProgramAdvert(String programId) {
        Intrinsics.checkNotNullParameter(programId, "programId");
        // Boxed result: true or false from the map, or null only when the map field itself is
        // null.
        return (advertProgramMap != null) ? advertProgramMap.containsKey(programId) : null;
    }

    public final VASTContent parseVASTNoDurationAdvert(List<VASTAdvertTime> timeList) {
        Intrinsics.checkNotNullParameter(timeList, "timeList");
        VASTContent vastContent = new VASTContent();
        List<VASTAdvertTime> list = new ArrayList<>();

        Timber.i(CommonUtils.logAndBuild(Timber.Forest, "Ads__", "parseVASTNoDurationAdvert :")
                .append(list.size()).toString());

        // Copies entries one by one into a new list, so the result does not share the caller's
        // list, though both lists refer to the same VASTAdvertTime objects.
        for (int i = 0; i < timeList.size(); i++) {
            VASTAdvertTime advertTime = timeList.get(i);
            list.add(advertTime);
        }
        vastContent.setVastAdvertTimeList(list);

        return vastContent;
    }


}
