package com.zendelix.showcase.framework.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.DrawableRes;

import com.zendelix.showcase.AppResources;
import com.zendelix.showcase.framework.Logger2;

import com.zendelix.showcase.R;

/**
 * A view which only displays a rating with 5 stars. In large mode a user can change the rating by clicking on
 * the 5 stars.
 * <p>
 * The stars can either be full, half or empty stars. The caller can also decide to provide a valid drawable
 * for each state of the star (that means all three will used a custom resource)
 * or use the default resources set on initialization.
 * <p>
 * As default the 20 dp (small) resources will be used.
 * But the caller can set it to be large explicitly in the layout xml.
 */
public class RatingView extends LinearLayout implements View.OnClickListener {

    private boolean large;

    /**
     * -1 marks a state resource as unset, and updateStars checks for it before using each one.
     */
    private int starFullResId = -1;
    private int starHalfResId = -1;
    private int starEmptyResId = -1;

    private ImageView[] starViews;

    private OnRatingChangedListener ratingListener;
    private double rating;

    public RatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Initializes the view with the small or large size of stars to be set up and inflated and the initial rating input.
     *
     * @param context The context
     * @param attrs   The attribute set containing the initial rating and large styleable attributes, may be null
     */
    private void init(Context context, AttributeSet attrs) {

        inflate(context, R.layout.view_rating, this);

        final ImageView starOneView = (ImageView) findViewById(R.id.star_one);
        final ImageView starTwoView = (ImageView) findViewById(R.id.star_two);
        final ImageView starThreeView = (ImageView) findViewById(R.id.star_three);
        final ImageView starFourView = (ImageView) findViewById(R.id.star_four);
        final ImageView starFiveView = (ImageView) findViewById(R.id.star_five);

        starViews = new ImageView[]{starOneView, starTwoView, starThreeView, starFourView, starFiveView};

        // -1 is outside 0..5, so without an initial rating all stars stay hidden.
        double initialRating = -1.0;

        large = false;

        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, AppResources.StyleableAttributes.RatingView);

            // index 1: initial rating, index 0: large
            initialRating = typedArray.getFloat(1, -1.0F);
            large = typedArray.getBoolean(0, false);

            typedArray.recycle();
        }

        starFullResId = large ? R.drawable.ic_star_full_40dp : R.drawable.ic_star_full_20dp;
        starHalfResId = large ? R.drawable.ic_star_half_40dp : R.drawable.ic_star_half_20dp;
        starEmptyResId = large ? R.drawable.ic_star_empty_40dp : R.drawable.ic_star_empty_20dp;

        for (ImageView starView : starViews) {
            starView.setOnClickListener(this);
        }
        // No listener can be set yet at this point, so this first update notifies nobody.
        setRating(initialRating);
    }

    public void setOnRatingChangedListener(OnRatingChangedListener ratingListener) {
        this.ratingListener = ratingListener;
    }

    /**
     * Always notifies the listener, unlike updateStars(rating, false).
     */
    public void setRating(double rating) {
        updateStars(rating, true);
    }

    /**
     * Enforces to set the ductile resource ids for the states of the stars.
     * <p>
     * Note: It is needed that all three respective state resources are set.
     * The setter does not update the stars by itself.
     * <p>
     * <b>Nevertheless at minimum the resource {@link #starFullResId} must be valid!</b>
     *
     * @param starFullResourceId  The {@link DrawableRes} of the star when it is full.
     * @param starHalfResourceId  The {@link DrawableRes} of the star when it is half.
     * @param starEmptyResourceId The {@link DrawableRes} of the star when it is empty.
     */
    public void setStarResIds(@DrawableRes int starFullResourceId, @DrawableRes int starHalfResourceId, @DrawableRes int starEmptyResourceId) {

        // If the half resource is -1, half values show as empty stars. If the empty resource is
        // -1, those stars are hidden.
        this.starFullResId = starFullResourceId;
        this.starHalfResId = starHalfResourceId;
        this.starEmptyResId = starEmptyResourceId;
    }

    /**
     * Updates the stars for the given rating.
     *
     * @param rating         The new rating.
     * @param firePublicUser True, if the listener should be notified
     */
    public void updateStars(double rating, boolean firePublicUser) {

        // Hide all stars if no valid rating has been set
        if (Double.isNaN(rating) || rating < 0.0 || rating > 5.0) {
            // Storing NaN makes getRating and the saved state report no rating for any
            // out-of-range input, such as 5.5 or -1.
            rating = Double.NaN;

            for (ImageView starView : starViews) {
                starView.setVisibility(View.GONE);
            }
        } else {

            // Example for 3.5: stars 1 to 3 are full, star 4 is half because 4 - 0.5 <= 3.5, and
            // star 5 is empty. For 3.2, star 4 is empty, so a half star needs a fraction of at
            // least 0.5.
            for (int i = 0; i < starViews.length; i++) {

                starViews[i].setVisibility(View.VISIBLE);

                // If the star's position is not above the rating, set this star FULL
                if (i + 1 <= rating) {

                    // If Full resource Id is set, show full star drawable, otherwise log
                    if (starFullResId != -1) {
                        starViews[i].setImageResource(starFullResId);
                    } else {
                        Logger2.log(getClass().getName(), "At least the mStarFullResId must be set!");
                    }
                } else {
                    // If the rating reaches at least the star's half and the Half resource id is set,
                    // show half star drawable
                    if ((i + 1 - 0.5 <= rating) && starHalfResId != -1) {
                        starViews[i].setImageResource(starHalfResId);
                    } else {
                        // If Empty resource id is set, show empty star drawable, otherwise just 'GONE'
                        if (starEmptyResId != -1) {
                            starViews[i].setImageResource(starEmptyResId);
                        } else {
                            starViews[i].setVisibility(View.GONE);
                        }
                    }
                }
            }
        }

        // Stored after the stars are drawn, so an invalid rating is kept as NaN.
        this.rating = rating;
        // Only fire if asked to
        if (firePublicUser && null != this.ratingListener) {
            this.ratingListener.onRatingChanged(this.rating);
        }
    }

    /**
     * {@inheritDoc}
     * <p>
     * Saves instance state.
     *
     * @return A {@link Bundle}, containing the rating value and the state of the super class.
     */
    @Override
    public Parcelable onSaveInstanceState() {

        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());

        // NaN is saved as it is when no stars are shown, so the stars are hidden again on restore.
        bundle.putDouble("rating", rating);

        return bundle;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Restores instance state.
     *
     * @param state A {@link Bundle} with rating and instance state of the {@link RatingView}.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {

        // Keep in mind, that restoring of the instance state is called after initializing the view,
        // so all view setups will already have been done already at this time.
        if (state instanceof Bundle) {

            Bundle bundle = (Bundle) state;

            Parcelable superState = bundle.getParcelable("instanceState");

            // false keeps the listener silent during restore. A missing key reads as NaN and hides
            // the stars.
            updateStars(bundle.getDouble("rating", Double.NaN), false);

            // Only the inner super state is passed on. A state that is not a Bundle goes to super
            // unchanged.
            state = superState;
        }

        super.onRestoreInstanceState(state);
    }

    public double getRating() {
        return this.rating;
    }

    @Override
    public void onClick(View v) {
        // Only large, enabled views react to clicks. A click sets a whole rating from 1 to 5 and
        // notifies the listener.
        if (large && isEnabled()) {
            for (int i = 0; i < starViews.length; i++) {
                if (v == starViews[i]) {
                    setRating(i + 1);
                    return;
                }
            }
        }
    }

    public interface OnRatingChangedListener {
        void onRatingChanged(double rating);
    }

}
