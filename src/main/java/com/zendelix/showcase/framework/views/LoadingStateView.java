/*
 * Shows the loading status of a section: a progress bar while busy, a reload button after an
 * error, and also the message text in the _MESSAGE states. When idle, the whole view is gone.
 * setState maps each State to the visibility of the three children and of the view itself. The
 * current state is written into the saved instance state so that it survives recreation.
 */
package com.zendelix.showcase.framework.views;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.zendelix.showcase.R;

public class LoadingStateView extends LinearLayout {

    /**
     * Each base state has a _MESSAGE variant that also shows the message text. The order of the
     * constants matters because the saved state stores the ordinal.
     */
    public enum State {
        IDLE, BUSY, ERRONEOUS, IDLE_MESSAGE, BUSY_MESSAGE, ERRONEOUS_MESSAGE;

        /**
         * True for both idle variants; isBusy does the same for the two busy ones.
         */
        public boolean isIdle() {
            return this == IDLE || this == IDLE_MESSAGE;
        }

        public boolean isBusy() {
            return this == BUSY || this == BUSY_MESSAGE;
        }
    }

    private ProgressBar progressBar;
    private TextView messageView;
    private Button reloadButton;

    /**
     * Null until the setState call in init sets IDLE.
     */
    private State state;

    public LoadingStateView(Context context) {
        super(context);
        init(context, null);
    }

    public LoadingStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        inflate(context, R.layout.ooi_details_module_loading_state, this);

        setOrientation(VERTICAL);

        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        reloadButton = (Button) findViewById(R.id.button_reload);

        messageView = (TextView) findViewById(R.id.text_message);

        // setState(IDLE) right below hides these again along with the whole view.
        progressBar.setVisibility(View.VISIBLE);
        reloadButton.setVisibility(View.GONE);

        // This works as the first transition because state is still null, so the same-state check
        // does not skip it.
        setState(State.IDLE);
    }

    /**
     * Sets the text only; it becomes visible only in the three _MESSAGE states.
     */
    public void setMessage(String message) {
        messageView.setText(message);
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        // Null and repeated states are ignored, so calling setState with the current state does
        // not reapply the child visibilities.
        if (this.state != state && state != null) {
            this.state = state;

            switch (this.state) {
                case BUSY:
                    progressBar.setVisibility(View.VISIBLE);
                    messageView.setVisibility(View.GONE);
                    reloadButton.setVisibility(View.GONE);
                    setVisibility(View.VISIBLE);
                    break;
                case IDLE:
                    progressBar.setVisibility(View.GONE);
                    messageView.setVisibility(View.GONE);
                    reloadButton.setVisibility(View.GONE);
                    // IDLE is the only state that sets the whole view to GONE; every other state
                    // makes it VISIBLE.
                    setVisibility(View.GONE);
                    break;
                case ERRONEOUS:
                    progressBar.setVisibility(View.GONE);
                    messageView.setVisibility(View.GONE);
                    reloadButton.setVisibility(View.VISIBLE);
                    setVisibility(View.VISIBLE);
                    break;
                case IDLE_MESSAGE:
                    progressBar.setVisibility(View.GONE);
                    messageView.setVisibility(View.VISIBLE);
                    reloadButton.setVisibility(View.GONE);
                    setVisibility(View.VISIBLE);
                    break;
                case BUSY_MESSAGE:
                    progressBar.setVisibility(View.VISIBLE);
                    messageView.setVisibility(View.VISIBLE);
                    reloadButton.setVisibility(View.GONE);
                    setVisibility(View.VISIBLE);
                    break;
                case ERRONEOUS_MESSAGE:
                    progressBar.setVisibility(View.GONE);
                    messageView.setVisibility(View.VISIBLE);
                    reloadButton.setVisibility(View.VISIBLE);
                    setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    @Nullable
    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final SavedState state = new SavedState(superState);

        // Save current state
        state.state = this.state;

        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
        } else {
            SavedState savedState = (SavedState) state;

            // Goes through setState, so restoring the state the view already holds changes
            // nothing.
            setState(savedState.state);

            super.onRestoreInstanceState(savedState.getSuperState());
        }
    }

    /**
     * Reload button click listener
     *
     * @param listener the click listener
     */
    public void setOnReloadClickListener(OnClickListener listener) {
        // The button is visible only in ERRONEOUS and ERRONEOUS_MESSAGE.
        reloadButton.setOnClickListener(listener);
    }

    private static class SavedState extends BaseSavedState {

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        private State state;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel parcel) {
            super(parcel);

            // Maps the saved ordinal back to a constant, so reordering or removing State constants
            // changes or breaks restored values.
            state = State.values()[parcel.readInt()];
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            super.writeToParcel(parcel, flags);

            // state is non-null here because init sets IDLE and setState never assigns null.
            parcel.writeInt(state.ordinal());
        }

    }

}
