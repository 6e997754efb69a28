/*
 * Renders a year as twelve month labels, each styled from a Season's YES, PARTLY or NO value for
 * that month, and optionally lets the user change those values by tapping. init builds the labels
 * and resolves the colors, and configure picks a mode, wires or clears the click handlers, then
 * draws the stored season through setSeason. Each month's background depends on its neighbours, so
 * any change redraws all twelve. A tap builds a new immutable Season with one month advanced by
 * nextState, redraws it and hands it to the listener. The stored season field is the single source
 * of truth that configure, setSeason and onMonthClicked all read and replace.
 */
package com.zendelix.showcase.framework.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

import com.zendelix.format.DateFormatter;
import com.zendelix.format.OoiFormatter;
import com.zendelix.framework.util.DisplayUtils;
import com.zendelix.sdk.objects.ooi.Season;
import com.zendelix.sdk.objects.ooi.Season.State;
import com.zendelix.showcase.framework.Logger2;

import java.util.Calendar;

import com.zendelix.showcase.R;

/**
 * A LinearLayout with TextViews used to render a Season.
 *
 * @see Season
 */
public class SeasonsView extends LinearLayout {

    /**
     * Chosen in configure: it decides whether month labels react to taps and which states a tap
     * cycles through in nextState.
     */
    public enum Mode {
        /**
         * Season can be displayed but not changed
         */
        STATIC,
        /**
         * YES and NO are switchable
         */
        TWO_STATE_TOGGLE,
        /**
         * Allows a third state (PARTLY) in addition to YES + NO
         */
        THREE_STATE_TOGGLE
    }


    /**
     * Called after every tap-driven change, with the whole new Season rather than just the month
     * that changed.
     */
    public interface OnSeasonsChangedListener {
        void onSeasonsChanged(Season season);
    }


    /**
     * Ordered January to December, so an index equals the matching Calendar month constant (0 to
     * 11), which styleMonth and onMonthClicked both rely on.
     */
    private TextView[] monthViews;
    private ImageView circleOne;
    private ImageView circleTwo;
    private View secondLabel;
    private LinearLayout legend;
    /**
     * Resolved color ints, not resource ids; they are set by applyColors and read on every
     * styleMonth call.
     */
    private int fillColor;
    private int textColor;
    /**
     * The current state of all months; it is replaced by a new instance on each tap, never changed
     * in place.
     */
    private Season season;
    private OnSeasonsChangedListener listener;


    public SeasonsView(Context context) {
        super(context);
        init(context, null);
    }


    public SeasonsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }


    private void init(Context context, AttributeSet attrs) {
        inflate(context, R.layout.view_seasons, this);

        // Each month label comes from the inflated layout; their order here fixes the order of
        // monthViews below.
        TextView textJan = (TextView) findViewById(R.id.text_jan);
        TextView textFeb = (TextView) findViewById(R.id.text_feb);
        TextView textMar = (TextView) findViewById(R.id.text_mar);
        TextView textApr = (TextView) findViewById(R.id.text_apr);
        TextView textMay = (TextView) findViewById(R.id.text_may);
        TextView textJun = (TextView) findViewById(R.id.text_jun);
        TextView textJul = (TextView) findViewById(R.id.text_jul);
        TextView textAug = (TextView) findViewById(R.id.text_aug);
        TextView textSep = (TextView) findViewById(R.id.text_sep);
        TextView textOct = (TextView) findViewById(R.id.text_oct);
        TextView textNov = (TextView) findViewById(R.id.text_nov);
        TextView textDec = (TextView) findViewById(R.id.text_dec);

        // Labels show short month names, while screen readers get the full name through the
        // content description.
        DateFormatter df = OoiFormatter.create(context).getDateFormatter();

        textJan.setText(df.getShortMonthName(Calendar.JANUARY));
        textFeb.setText(df.getShortMonthName(Calendar.FEBRUARY));
        textMar.setText(df.getShortMonthName(Calendar.MARCH));
        textApr.setText(df.getShortMonthName(Calendar.APRIL));
        textMay.setText(df.getShortMonthName(Calendar.MAY));
        textJun.setText(df.getShortMonthName(Calendar.JUNE));
        textJul.setText(df.getShortMonthName(Calendar.JULY));
        textAug.setText(df.getShortMonthName(Calendar.AUGUST));
        textSep.setText(df.getShortMonthName(Calendar.SEPTEMBER));
        textOct.setText(df.getShortMonthName(Calendar.OCTOBER));
        textNov.setText(df.getShortMonthName(Calendar.NOVEMBER));
        textDec.setText(df.getShortMonthName(Calendar.DECEMBER));

        textJan.setContentDescription(df.getMonthName(Calendar.JANUARY));
        textFeb.setContentDescription(df.getMonthName(Calendar.FEBRUARY));
        textMar.setContentDescription(df.getMonthName(Calendar.MARCH));
        textApr.setContentDescription(df.getMonthName(Calendar.APRIL));
        textMay.setContentDescription(df.getMonthName(Calendar.MAY));
        textJun.setContentDescription(df.getMonthName(Calendar.JUNE));
        textJul.setContentDescription(df.getMonthName(Calendar.JULY));
        textAug.setContentDescription(df.getMonthName(Calendar.AUGUST));
        textSep.setContentDescription(df.getMonthName(Calendar.SEPTEMBER));
        textOct.setContentDescription(df.getMonthName(Calendar.OCTOBER));
        textNov.setContentDescription(df.getMonthName(Calendar.NOVEMBER));
        textDec.setContentDescription(df.getMonthName(Calendar.DECEMBER));

        monthViews = new TextView[]{
                textJan, textFeb, textMar, textApr, textMay, textJun, textJul, textAug, textSep,
                textOct, textNov, textDec};

        legend = (LinearLayout) findViewById(R.id.seasons_legend);
        secondLabel = findViewById(R.id.seasons_view_second_label);

        circleOne = (ImageView) findViewById(R.id.circle_one);
        circleTwo = (ImageView) findViewById(R.id.circle_two);

        // semi-transparent second circle
        circleTwo.setAlpha(0.48000002F);

        // Resolves colors once during construction, so styleMonth has valid colors even if
        // configure is never called.
        applyColors(R.color.customer_colors__group_b_text, R.color.customer_colors__group_b);
    }


    /**
     * Stores the resolved colors for later month styling and tints both legend circles with the
     * fill color.
     */
    private void applyColors(@ColorRes int textColor, @ColorRes int fillColor) {
        this.fillColor = ContextCompat.getColor(getContext(), fillColor);
        this.textColor = ContextCompat.getColor(getContext(), textColor);

        circleOne.setColorFilter(this.fillColor, PorterDuff.Mode.MULTIPLY);
        circleTwo.setColorFilter(this.fillColor, PorterDuff.Mode.MULTIPLY);
    }


    /**
     * (Re-)Sets the given {@code Season} object all representing months views.
     *
     * @param season a {@code Season} object
     */
    public void setSeason(Season season) {
        // Every getter below is called on season, so a non-null Season is required here.
        this.season = season;

        // a monthly state depends on the previous & the following ones
        setMonthStates(Calendar.JANUARY, season.getJanuary(), null, season.getFebruary());
        // Neighbours never cross the June/July boundary: June gets no following month and July no
        // previous one, so the year is drawn as two independent half-year runs.
        setMonthStates(Calendar.FEBRUARY, season.getFebruary(), season.getJanuary(), season.getMarch());
        setMonthStates(Calendar.MARCH, season.getMarch(), season.getFebruary(), season.getApril());
        setMonthStates(Calendar.APRIL, season.getApril(), season.getMarch(), season.getMay());
        setMonthStates(Calendar.MAY, season.getMay(), season.getApril(), season.getJune());
        setMonthStates(Calendar.JUNE, season.getJune(), season.getMay(), null);

        setMonthStates(Calendar.JULY, season.getJuly(), null, season.getAugust());
        setMonthStates(Calendar.AUGUST, season.getAugust(), season.getJuly(), season.getSeptember());
        setMonthStates(Calendar.SEPTEMBER, season.getSeptember(), season.getAugust(), season.getOctober());
        setMonthStates(Calendar.OCTOBER, season.getOctober(), season.getSeptember(), season.getNovember());
        setMonthStates(Calendar.NOVEMBER, season.getNovember(), season.getOctober(), season.getDecember());
        setMonthStates(Calendar.DECEMBER, season.getDecember(), season.getNovember(), null);
    }


    /**
     * Reduces each state to YES/PARTLY flags; a null state sets neither flag and is therefore
     * styled exactly like NO.
     */
    private void setMonthStates(int month, Season.State currentState, Season.State prevState,
                                Season.State followingState) {

        boolean currentStateIsYes = currentState != null && (currentState == Season.State.YES);
        boolean currentStateIsPartly = currentState != null && (currentState == Season.State.PARTLY);

        boolean prevStateIsYes = prevState != null && (prevState == Season.State.YES);
        boolean prevStateIsPartly = prevState != null && (prevState == Season.State.PARTLY);

        boolean followingStateIsYes = followingState != null && (followingState == Season.State.YES);
        boolean followingStateIsPartly = followingState != null && (followingState == Season.State.PARTLY);

        styleMonth(month, currentStateIsYes, currentStateIsPartly, prevStateIsYes, prevStateIsPartly,
                followingStateIsYes, followingStateIsPartly);
    }


    private void styleMonth(int month, boolean currentStateIsYes, boolean currentStateIsPartly, boolean prevStateIsYes,
                            boolean prevStateIsPartly, boolean followingStateIsYes,
                            boolean followingStateIsPartly) {

        // The month constant doubles as the array index, for example Calendar.MARCH is 2, which
        // selects textMar.
        TextView view = monthViews[month];
        // In right-to-left layouts each left/right drawable variant is swapped below, so a run of
        // months joins in reading direction.
        boolean isRTL = getContext().getResources().getBoolean(R.bool.is_right_to_left);

        int GRAY_COLOR = ContextCompat.getColor(getContext(), R.color.oa_gray);
        // Alpha for PARTLY months: (int)(0.6F * 255) gives 153 out of 255, while YES months use
        // the full 255.
        int PARTLY_ALPHA = (int) (0.6F * 255);

        // A YES month picks its drawable from both neighbours, and a YES and a PARTLY neighbour
        // select different variants. Example in left-to-right: prev YES, this YES, next NO selects
        // label_half_right, while prev NO, this YES, next NO selects label_oval.
        if (currentStateIsYes) {
            if (prevStateIsYes) {
                if (followingStateIsYes) {
                    setLabelBackground(view, R.drawable.label_full, fillColor, 255);
                } else if (followingStateIsPartly) {
                    if (isRTL) {
                        setLabelBackground(view, R.drawable.label_half_left_transparent, fillColor, 255);
                    } else {
                        setLabelBackground(view, R.drawable.label_half_right_transparent, fillColor, 255);
                    }
                } else {
                    if (isRTL) {
                        setLabelBackground(view, R.drawable.label_half_left, fillColor, 255);
                    } else {
                        setLabelBackground(view, R.drawable.label_half_right, fillColor, 255);
                    }
                }
            } else if (prevStateIsPartly) {
                if (followingStateIsYes) {
                    if (isRTL) {
                        setLabelBackground(view, R.drawable.label_half_right_transparent, fillColor, 255);
                    } else {
                        setLabelBackground(view, R.drawable.label_half_left_transparent, fillColor, 255);
                    }
                } else if (followingStateIsPartly) {
                    setLabelBackground(view, R.drawable.label_oval_transparent, fillColor, 255);
                } else {
                    if (isRTL) {
                        setLabelBackground(view, R.drawable.label_oval_right_transparent, fillColor, 255);
                    } else {
                        setLabelBackground(view, R.drawable.label_oval_left_transparent, fillColor, 255);
                    }
                }
            } else { // prev state is NO
                // A null previous month also ends up here, because neither prev flag is set.
                if (followingStateIsYes) {
                    if (isRTL) {
                        setLabelBackground(view, R.drawable.label_half_right, fillColor, 255);
                    } else {
                        setLabelBackground(view, R.drawable.label_half_left, fillColor, 255);
                    }
                } else if (followingStateIsPartly) {
                    if (isRTL) {
                        setLabelBackground(view, R.drawable.label_oval_left_transparent, fillColor, 255);
                    } else {
                        setLabelBackground(view, R.drawable.label_oval_right_transparent, fillColor, 255);
                    }
                } else {
                    setLabelBackground(view, R.drawable.label_oval, fillColor, 255);
                }
            }

            view.setTextColor(textColor);
        } else if (currentStateIsPartly) {
            // A PARTLY month does not tell YES and PARTLY neighbours apart; it only checks whether
            // each neighbour is NO, which gives four cases drawn at PARTLY_ALPHA.
            if (!prevStateIsYes && !prevStateIsPartly) { // prev state is no
                if (!followingStateIsYes && !followingStateIsPartly) { // following is no
                    setLabelBackground(view, R.drawable.label_oval, fillColor, PARTLY_ALPHA);
                } else {
                    if (isRTL) {
                        setLabelBackground(view, R.drawable.label_half_right, fillColor, PARTLY_ALPHA);
                    } else {
                        setLabelBackground(view, R.drawable.label_half_left, fillColor, PARTLY_ALPHA);
                    }
                }
            } else {
                if (!followingStateIsYes && !followingStateIsPartly) {
                    if (isRTL) {
                        setLabelBackground(view, R.drawable.label_half_left, fillColor, PARTLY_ALPHA);
                    } else {
                        setLabelBackground(view, R.drawable.label_half_right, fillColor, PARTLY_ALPHA);
                    }
                } else {
                    setLabelBackground(view, R.drawable.label_full, fillColor, PARTLY_ALPHA);
                }
            }

            view.setTextColor(textColor);
        } else {
            // NO or null: gray text and no background, which also clears any drawable left over
            // from an earlier state.
            view.setTextColor(GRAY_COLOR);
            view.setBackground(null);
        }
    }


    /**
     * The first parameter is the label to restyle and colorId receives an already resolved color
     * int. The drawable is loaded fresh, tinted by multiplying with that color, given an alpha of
     * 0 to 255 and set as the background.
     */
    private void setLabelBackground(TextView resId, int backgroundId, int colorId, int alpha) {
        Drawable drawable = ContextCompat.getDrawable(getContext(), backgroundId);
        drawable.setColorFilter(colorId, PorterDuff.Mode.MULTIPLY);
        drawable.setAlpha(alpha);
        resId.setBackground(drawable);
    }


    /**
     * Shows/Hides the second label displayed below the months.
     *
     * @param visible True to show false to hide
     */
    public void setSecondLabelVisible(boolean visible) {
        if (visible) {
            secondLabel.setVisibility(VISIBLE);
        } else {
            secondLabel.setVisibility(GONE);
        }
    }


    /**
     * Shows/Hides the legend for the season
     *
     * @param visible True to show false to hide
     */
    public void setLegendVisible(boolean visible) {
        if (visible) {
            legend.setVisibility(VISIBLE);
        } else {
            legend.setVisibility(GONE);
        }
    }


    /**
     * Configure the {@code SeasonsView}
     * <p>
     * Color schema, onclick behaviour, additional views etc. are customizable / switchable.
     *
     * @param mode   One of the {@see SeasonsView.Mode}
     * @param season The season to configure (yes, no, partly?) for each month. Can be
     *               null in which case it specifies the complete year won't be available.
     *
     * @return The current configuration or state the set parameters resulted in.
     */
    public Season configure(Mode mode, Season season) {
        // Only the first configured season is adopted; once this.season is set, a season passed to
        // a later call is ignored and the stored one is kept.
        if ((this.season == null) && (season != null)) {
            this.season = season; // Take the current as configuration
        } else if (this.season == null) {
            // Init with a default - commonly not available
            State defaultState = Season.State.NO;
            // With no season given and none stored, every month starts as NO, so the whole year is
            // drawn gray until toggled.
            this.season = Season.builder().january(defaultState).february(defaultState).march(defaultState)
                    .april(defaultState).may(defaultState).june(defaultState).july(defaultState).august(defaultState)
                    .september(defaultState).october(defaultState).november(defaultState)
                    .december(defaultState).build();
        }
        // Vertical padding of 8dp, converted to pixels, is added to each month label only in the
        // toggle modes.
        int padding = DisplayUtils.dpToPx(getContext(), 8.0f);
        // Hidden by default; each mode below decides whether to show it again.
        setSecondLabelVisible(false);
        switch (mode) {
            // No break here: THREE_STATE_TOGGLE shows the second label and then falls through to
            // share the TWO_STATE_TOGGLE setup.
            case THREE_STATE_TOGGLE:
                setSecondLabelVisible(true);
            case TWO_STATE_TOGGLE:
                applyColors(R.color.customer_colors__group_b_text, R.color.customer_colors__group_b);
                for (int index = 0; index < monthViews.length; index++) {
                    monthViews[index].setPadding(0, padding, 0, padding);
                    // A copy of the loop index that does not change, so each lambda captures its
                    // own month rather than the changing loop variable.
                    final int finalIndex = index;
                    // The mode is captured per listener, so calling configure again with another
                    // mode replaces these listeners with new ones.
                    monthViews[index].setOnClickListener(v -> onMonthClicked(finalIndex, mode, v));
                }
                break;
            // Clearing the listeners makes the labels ignore taps, so onMonthClicked and nextState
            // are never reached in this mode.
            case STATIC:
                applyColors(R.color.customer_colors__group_b_text, R.color.customer_colors__group_b);
                for (TextView monthView : monthViews) {
                    monthView.setOnClickListener(null);
                    setSecondLabelVisible(true);
                }
                break;
        }

        // Redraws with the stored season, which may differ from the argument, and the same object
        // is returned so callers see what is shown.
        setSeason(this.season);

        return this.season;
    }


    /**
     * Handles a tap by replacing the stored season with a copy that differs only in the tapped
     * month; the index maps to the month through the Calendar constants.
     */
    private void onMonthClicked(int monthIndex, Mode mode, View view) {
        switch (monthIndex) {
            case Calendar.JANUARY:
                season = season.newBuilder().january(nextState(mode, season.getJanuary())).build();
                break;
            case Calendar.FEBRUARY:
                season = season.newBuilder().february(nextState(mode, season.getFebruary())).build();
                break;
            case Calendar.MARCH:
                season = season.newBuilder().march(nextState(mode, season.getMarch())).build();
                break;
            case Calendar.APRIL:
                season = season.newBuilder().april(nextState(mode, season.getApril())).build();
                break;
            case Calendar.MAY:
                season = season.newBuilder().may(nextState(mode, season.getMay())).build();
                break;
            case Calendar.JUNE:
                season = season.newBuilder().june(nextState(mode, season.getJune())).build();
                break;
            case Calendar.JULY:
                season = season.newBuilder().july(nextState(mode, season.getJuly())).build();
                break;
            case Calendar.AUGUST:
                season = season.newBuilder().august(nextState(mode, season.getAugust())).build();
                break;
            case Calendar.SEPTEMBER:
                season = season.newBuilder().september(nextState(mode, season.getSeptember())).build();
                break;
            case Calendar.OCTOBER:
                season = season.newBuilder().october(nextState(mode, season.getOctober())).build();
                break;
            case Calendar.NOVEMBER:
                season = season.newBuilder().november(nextState(mode, season.getNovember())).build();
                break;
            case Calendar.DECEMBER:
                season = season.newBuilder().december(nextState(mode, season.getDecember())).build();
                break;
        }

        // Redraws all months, not just the tapped one, because the neighbours' drawables depend on
        // the new state.
        setSeason(season);

        // The listener is told only after the view is redrawn, so it receives the season that is
        // now on screen.
        if (listener != null) {
            listener.onSeasonsChanged(season);
        }
    }


    /**
     * Given a state input the following state
     *
     * @param mode         The current mode to know how to calculate the next state
     * @param currentState The current state to pass in
     *
     * @return The next state
     */
    private State nextState(Mode mode, State currentState) {
        if (currentState == null) {
            return Season.State.NO;
        }

        // Two-state cycle: NO becomes YES and YES becomes NO; a PARTLY value, for example from a
        // season passed in, drops to NO.
        if (mode == Mode.TWO_STATE_TOGGLE) {
            switch (currentState) {
                case YES:
                    return Season.State.NO;
                case NO:
                    return Season.State.YES;
                default:
                    return Season.State.NO;
            }
        } else if (mode == Mode.THREE_STATE_TOGGLE) {
            // Three-state cycle: NO becomes YES, YES becomes PARTLY, and PARTLY becomes NO.
            switch (currentState) {
                case YES:
                    return Season.State.PARTLY;
                case NO:
                    return Season.State.YES;
                case PARTLY:
                    return Season.State.NO;
                default:
                    return Season.State.NO;
            }
        } else {
            // Only STATIC reaches this branch; it logs and falls through to return null.
            Logger2.debug(this.getClass().getName(), "The current SeasonsView.Mode '" + mode.toString() + "' is not supported yet!");
        }

        return null;
    }


    /**
     * Holds one listener; a later call replaces it, and passing null stops notifications.
     */
    public void setListener(OnSeasonsChangedListener onSeasonsChangedListener) {
        this.listener = onSeasonsChangedListener;
    }
}
