/*
 * Describes a facility's signpost as two parts: a Pole with its type, mounting, footing and size,
 * and the way the place can be reached. Neither SignpostInfo nor the nested Pole has setters. Each
 * is built through its own Builder, either from builder() with all fields null or from
 * newBuilder() with the current values. Changing one pole value therefore means rebuilding the
 * Pole and then the SignpostInfo around it, as shown at newBuilder.
 */
package com.zendelix.sdk.objects.ooi;

import com.zendelix.sdk.objects.platformdata.PlatformDataObject;

/**
 * The signpost of a facility: its pole and how the place can be reached (JSON via ObjectMappers).
 * The types are platform data objects (id and title).
 */
public class SignpostInfo {

    private Pole pole;
    private PlatformDataObject reachabilityType;

    private SignpostInfo() {
    }

    private SignpostInfo(Builder builder) {
        this.pole = builder.pole;
        this.reachabilityType = builder.reachabilityType;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        // Passes the current references through the setters, so the new builder shares this
        // instance's Pole and reachability type rather than copies of them; e.g.
        // info.newBuilder().pole(info.getPole().newBuilder().length(3).build()).build() changes
        // only the pole length to 3 and leaves every other value as before.
        return new Builder().pole(pole).reachabilityType(reachabilityType);
    }

    public Pole getPole() {
        return pole;
    }

    public PlatformDataObject getReachabilityType() {
        return reachabilityType;
    }

    public static final class Builder {

        private Pole pole;
        private PlatformDataObject reachabilityType;

        private Builder() {
        }

        public Builder pole(Pole pole) {
            this.pole = pole;
            return this;
        }

        public Builder reachabilityType(PlatformDataObject reachabilityType) {
            this.reachabilityType = reachabilityType;
            return this;
        }

        public SignpostInfo build() {
            return new SignpostInfo(this);
        }
    }

    /**
     * The pole of a signpost: its type, how it is mounted and founded, and its diameter and length
     * (in centimetres and metres, null when unknown).
     */
    public static class Pole {

        private PlatformDataObject poleType;
        private PlatformDataObject mountingType;
        private PlatformDataObject footingType;
        private Integer diameter;
        private Integer length;

        private Pole() {
        }

        /**
         * Inside Pole the name Builder resolves to Pole.Builder, which shadows
         * SignpostInfo.Builder, so this constructor and newBuilder below use the pole's own
         * builder.
         */
        private Pole(Builder builder) {
            this.poleType = builder.poleType;
            this.mountingType = builder.mountingType;
            this.footingType = builder.footingType;
            this.diameter = builder.diameter;
            this.length = builder.length;
        }

        public static Builder builder() {
            return new Builder();
        }

        public Builder newBuilder() {
            // Copies all five pole values through the setters; a field added to Pole must also be
            // added here and in the constructor above, or it is dropped whenever the pole is
            // rebuilt.
            return new Builder().poleType(poleType).mountingType(mountingType).footingType(footingType)
                    .diameter(diameter).length(length);
        }

        public PlatformDataObject getPoleType() {
            return poleType;
        }

        public PlatformDataObject getMountingType() {
            return mountingType;
        }

        public PlatformDataObject getFootingType() {
            return footingType;
        }

        public Integer getDiameter() {
            return diameter;
        }

        public Integer getLength() {
            return length;
        }

        public static final class Builder {

            private PlatformDataObject poleType;
            private PlatformDataObject mountingType;
            private PlatformDataObject footingType;
            private Integer diameter;
            private Integer length;

            private Builder() {
            }

            public Builder poleType(PlatformDataObject poleType) {
                this.poleType = poleType;
                return this;
            }

            public Builder mountingType(PlatformDataObject mountingType) {
                this.mountingType = mountingType;
                return this;
            }

            public Builder footingType(PlatformDataObject footingType) {
                this.footingType = footingType;
                return this;
            }

            public Builder diameter(Integer diameter) {
                this.diameter = diameter;
                return this;
            }

            public Builder length(Integer length) {
                this.length = length;
                return this;
            }

            /**
             * Unset values stay null, including diameter and length, which as Integer can be null
             * and so stay distinct from 0.
             */
            public Pole build() {
                return new Pole(this);
            }
        }
    }
}
