package com.zendelix.sdk.objects;

/**
 * A geographic box between its south-west and north-east corners (JSON via ObjectMappers).
 */
public class BoundingBox {

    private ApiLocation southWest;
    private ApiLocation northEast;

    private BoundingBox() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public ApiLocation getSouthWest() {
        return southWest;
    }

    public ApiLocation getNorthEast() {
        return northEast;
    }

    /**
     * Builds a bounding box.
     */
    public static class Builder {

        private ApiLocation southWest;
        private ApiLocation northEast;

        public Builder southWest(ApiLocation southWest) {
            this.southWest = southWest;
            return this;
        }

        public Builder northEast(ApiLocation northEast) {
            this.northEast = northEast;
            return this;
        }

        public BoundingBox build() {
            BoundingBox box = new BoundingBox();
            box.southWest = southWest;
            box.northEast = northEast;
            return box;
        }
    }
}
