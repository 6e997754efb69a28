/*
 * Builds a bottom sheet dialog whose sheet is shaped from fragment arguments once the dialog is
 * shown. onCreateDialog registers a show listener that runs setupSheet, which sets keyboard
 * resizing, landscape width, and per-orientation height, then stores the sheet's behavior.
 * applyBottomSheetState reads that stored behavior to apply locking and initial expansion, so it
 * does nothing until setupSheet has found the sheet container. onViewCreated separately passes the
 * content's app bar to LayoutHelper.applyForceDark.
 */
package com.zendelix.showcase.framework.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zendelix.framework.util.DisplayUtils;
import com.zendelix.showcase.framework.LayoutHelper;
import com.zendelix.showcase.R;

public class SheetDialogFragment extends BaseDialogFragment {

    private BottomSheetBehavior sheetBehavior;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = new BottomSheetDialog(requireContext(), getTheme());

        // Setup is deferred to the show listener so the sheet container lookup happens after the
        // dialog is shown.
        dialog.setOnShowListener(di -> setupSheet(di));

        return dialog;
    }

    private void setupSheet(DialogInterface di) {
        BottomSheetDialog d = (BottomSheetDialog) di;
        FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet == null) {
            // Leaving here keeps sheetBehavior null, so applyBottomSheetState stays a no-op.
            return;
        }

        Window window = d.getWindow();
        if (window != null) {
            // apply this flag so all input views that are added as content views are pushed above the keyboard
            // it's no problem if an input view doesn't need this behaviour, because then nothing happens
            window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        // l: set width
        if (LayoutHelper.isLandscape(d.getContext())) {
            if (window != null) {
                // In landscape the height always fills the window, and the full_width argument
                // picks between filling or wrapping the width; without arguments the width wraps.
                if (getArguments() != null && getArguments().getBoolean("full_width", false)) {
                    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                } else {
                    window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                }
            }

            bottomSheet.setMinimumWidth(LayoutHelper.getFractionWidth(d.getContext()));
        }

        // p: set height
        if (!LayoutHelper.isLandscape(d.getContext()) && getArguments() != null && getArguments()
            .containsKey("max_height_portrait")) {
            ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
            // The requested height has the status bar height subtracted, e.g. max_height_portrait
            // 1000 with a 60 px status bar gives 940; without the key the sheet keeps its own
            // height.
            layoutParams.height =
                getArguments().getInt("max_height_portrait", ViewGroup.LayoutParams.MATCH_PARENT) - DisplayUtils
                    .getStatusBarHeight(getActivity());
            bottomSheet.setLayoutParams(layoutParams);
        }
        if (LayoutHelper.isLandscape(d.getContext()) && getArguments() != null && getArguments()
            .containsKey("max_height_landscape")) {
            ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
            layoutParams.height =
                getArguments().getInt("max_height_landscape", ViewGroup.LayoutParams.MATCH_PARENT) - DisplayUtils
                    .getStatusBarHeight(getActivity());
            bottomSheet.setLayoutParams(layoutParams);
        }

        sheetBehavior = BottomSheetBehavior.from(bottomSheet);

        applyBottomSheetState();
    }

    /**
     * Protected so subclasses can reapply the state; lock_bottom_sheet only turns dragging off,
     * never back on.
     */
    protected void applyBottomSheetState() {
        if (sheetBehavior == null) {
            return;
        }
        // apply the lock_bottom_sheet argument
        if (sheetBehavior.isDraggable()
            && getArguments() != null
            && getArguments().getBoolean("lock_bottom_sheet", false)) {
            sheetBehavior.setDraggable(false);
        }

        // start_expanded defaults to true only when arguments exist; with no arguments the sheet
        // is not forced open.
        if (getArguments() != null && getArguments().getBoolean("start_expanded", true)) {
            // Skipping the collapsed state lets a dismissing sheet go straight to hidden instead
            // of stopping half-open.
            sheetBehavior.setSkipCollapsed(true);
            sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AppBarLayout appBarLayout = view.findViewById(com.zendelix.showcase.R.id.app_bar);
        LayoutHelper.applyForceDark(appBarLayout);
    }
}
