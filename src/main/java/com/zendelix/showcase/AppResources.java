package com.zendelix.showcase;

/**
 * The styleable attribute sets that the app's custom views read from their layout attributes.
 */
public final class AppResources {

    /**
     * Only a holder of constants; never instantiated.
     */
    private AppResources() {
    }

    /**
     * Each field is the generated R.styleable array itself; the index comments give positions in
     * that array, so a changed attribute set needs them checked.
     */
    public static final class StyleableAttributes {

        /** index 0: large, 1: rating */
        public static final int[] RatingView = R.styleable.RatingView;
        /** index 0: first color, 1: second color, 2: percentage */
        public static final int[] PercentageView = R.styleable.PercentageView;
        /** index 0: image, 1: image padding, 2: text, 3: text color, 4: max width */
        public static final int[] CardTextView = R.styleable.CardTextView;
        /** index 0: closeable, 1: color, 2: icon, 3: text, 4: text color */
        public static final int[] ChipView = R.styleable.ChipView;
        /** index 0: force visible */
        public static final int[] FeatureStatusBannerView = R.styleable.FeatureStatusBannerView;
        /** index 0: display mode, 1: snippet type */
        public static final int[] ooiSnippetView = R.styleable.OoiSnippetView;
        /** index 0: description, 1: header, 2: short description */
        public static final int[] HeaderDescriptionView = R.styleable.HeaderDescriptionView;

        private StyleableAttributes() {
        }
    }
}
