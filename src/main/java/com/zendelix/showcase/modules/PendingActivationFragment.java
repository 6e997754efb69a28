/*
 * Screen shown while a newly registered account waits for activation, built from a username
 * argument that onCreate requires. The resend button is disabled while ActivationRequests runs
 * with the fragment's arguments, and it is enabled again once showResendResult has shown a toast.
 * The start button navigates back unless the app settings contain discover_page.
 */
package com.zendelix.showcase.modules;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.zendelix.framework.views.ViewBinder;
import com.zendelix.showcase.R;
import com.zendelix.sdk.objects.community.authentication.ResendActivationResult;
import com.zendelix.showcase.api.community.ActivationRequests;
import com.zendelix.showcase.framework.ModuleFragment;

public class PendingActivationFragment extends ModuleFragment {

    private View resendButton;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param username The user name to activate
     * @return A new instance of fragment PendingActivationFragment.
     */
    public static PendingActivationFragment newInstance(String username) {
        final Bundle bundle = new Bundle();
        // This is the key onCreate checks for; the whole bundle is later handed to
        // ActivationRequests.
        bundle.putInt("module_title_id", R.string.register);
        bundle.putString("login_user_name", username);
        final PendingActivationFragment fragment = new PendingActivationFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public PendingActivationFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both a missing bundle and a bundle without the username are rejected, because resend
        // passes these arguments to ActivationRequests.
        if (getArguments() == null || !getArguments().containsKey("login_user_name")) {
            throw new IllegalArgumentException("Can not be started without username argument");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewBinder binder = ViewBinder.inflate(com.zendelix.showcase.R.layout.fragment_pending_activation_module, inflater, container);

        setupToolbar((Toolbar) binder.findView(com.zendelix.showcase.R.id.toolbar));

        resendButton = binder.findView(com.zendelix.showcase.R.id.button_resend_activation_email);
        resendButton.setOnClickListener(this::onResendClicked);
        binder.findView(com.zendelix.showcase.R.id.button_start_now).setOnClickListener(this::onStartNowClicked);

        final View root = binder.getRoot();
        onViewAttached(root);
        return root;
    }

    private void onResendClicked(View view) {
        // Stays disabled until showResendResult runs, so further taps cannot start another request
        // in the meantime.
        resendButton.setEnabled(false);

        ActivationRequests.requestResult(this, getArguments(), true, this::showResendResult);
    }

    private void showResendResult(final ResendActivationResult resendResult) {
        String text;

        // A null result is shown as no connection; otherwise the result's message is preferred,
        // with unknown error or success as the fallback, depending on the outcome.
        if (resendResult == null) {
            text = getString(R.string.no_internet_connect);
        } else if (!resendResult.isSuccess()) {
            text = resendResult.getMessage() != null ? resendResult.getMessage() : getString(R.string.unknown_error);
        } else {
            text = resendResult.getMessage() != null ? resendResult.getMessage() : getString(R.string.success);
        }

        Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();

        resendButton.setEnabled(true);
    }

    private void onStartNowClicked(View view) {
        // With discover_page set in the app settings, the tap does nothing.
        if (!getAppSettings().contains("discover_page")) {
            navigateBack();
        }
    }

}
