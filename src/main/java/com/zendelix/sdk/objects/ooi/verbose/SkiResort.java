/*
 * Models a ski resort in full, adding contact data, ski passes, lift, slope and snow figures, and
 * a transmission time to the shared detailed fields. The slope lengths live in the nested
 * SlopesInfo, which, like the outer class, has only a private empty constructor and getters, so
 * reading fills both. Only the ski-pass getter has an empty default; the other getters may return
 * null.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zendelix.sdk.objects.ooi.Contact;
import com.zendelix.sdk.objects.ooi.LiftsInfo;
import com.zendelix.sdk.objects.ooi.SkiPass;
import com.zendelix.sdk.objects.ooi.SnowInfo;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import java.util.Collections;
import java.util.List;

/**
 * A ski resort in full: lifts, slopes, snow and ski passes (JSON via ObjectMappers).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class SkiResort extends OoiDetailed {

    private Contact contact;
    private List<SkiPass> skiPasses;
    private LiftsInfo liftsInfo;
    private SlopesInfo slopesInfo;
    private SnowInfo snowInfo;
    /**
     * Kept as the raw string from the JSON; nothing here parses it into a time type.
     */
    private String transmissionTime;

    private SkiResort() {
    }

    @Override
    public OoiType getType() {
        return OoiType.SKIRESORT;
    }

    public Contact getContact() {
        return contact;
    }

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<SkiPass> getSkiPasses() {
        // An unset list reads as empty, and NON_EMPTY then leaves the property out of written
        // JSON.
        return skiPasses != null ? skiPasses : Collections.emptyList();
    }

    public LiftsInfo getLiftsInfo() {
        return liftsInfo;
    }

    public SlopesInfo getSlopesInfo() {
        return slopesInfo;
    }

    public SnowInfo getSnowInfo() {
        return snowInfo;
    }

    public String getTransmissionTime() {
        return transmissionTime;
    }

    @Override
    public void apply(OoiDetailedAction action) {
        action.handle(this);
    }

    /**
     * Slope lengths by difficulty, open and in total, in metres.
     */
    public static class SlopesInfo {

        /**
         * Every length is a primitive int, so a length missing from the JSON reads as 0 and cannot
         * be told apart from a real zero.
         */
        private int blueLengthOpen;
        private int blueLengthTotal;
        private int redLengthOpen;
        private int redLengthTotal;
        private int blackLengthOpen;
        private int blackLengthTotal;
        /**
         * Only a total exists for snowmaking; there is no open counterpart.
         */
        private int snowmakingLengthTotal;
        /**
         * Read as sent, not computed, so it need not equal the sum of the blue, red and black
         * totals.
         */
        private int lengthTotal;

        private SlopesInfo() {
        }

        public int getBlueLengthOpen() {
            return blueLengthOpen;
        }

        public int getBlueLengthTotal() {
            return blueLengthTotal;
        }

        public int getRedLengthOpen() {
            return redLengthOpen;
        }

        public int getRedLengthTotal() {
            return redLengthTotal;
        }

        public int getBlackLengthOpen() {
            return blackLengthOpen;
        }

        public int getBlackLengthTotal() {
            return blackLengthTotal;
        }

        public int getSnowmakingLengthTotal() {
            return snowmakingLengthTotal;
        }

        public int getLengthTotal() {
            return lengthTotal;
        }
    }
}
