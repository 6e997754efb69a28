/*
 * Hosts a SettingsFragment2 child in the fragment container, sets up the toolbar, and answers the
 * buttons of the version-info, logout and reset-sync dialogs. The loading state comes from a
 * SettingsViewModel2 scoped to this fragment and is passed on to the child's loading indicator. A
 * nested preference screen opens as a new instance of this fragment, rooted at that screen's key.
 */
package com.zendelix.showcase.settings;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.zendelix.framework.views.ViewBinder;
import com.zendelix.showcase.viewmodel.SettingsViewModel2;
import com.zendelix.showcase.community.login.LogoutFragment;
import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.framework.dialog.AlertDialogFragment;
import com.zendelix.showcase.framework.geo.FragmentUtils;

import com.zendelix.showcase.R;

public class SettingsFragment3 extends ModuleFragment
        implements Observer, PreferenceFragmentCompat.OnPreferenceStartScreenCallback, AlertDialogFragment.ButtonClickListener {

    /**
     * Set in onCreateView, either by finding the restored child or by creating a new one. The
     * logout branch and handleLogoutChange call it without a null check, so they rely on that
     * having happened.
     */
    private SettingsFragment2 moduleFragment;
    private SettingsViewModel2 viewModel;

    @Override
    public void onChanged(Object value) {
        handleLogoutChange((Boolean) value);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new ViewModelProvider(this).get(SettingsViewModel2.class);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Tied to the view lifecycle, so updates stop when the view is destroyed. onChanged casts
        // each value to Boolean.
        viewModel.getLoadingState().observe(getViewLifecycleOwner(), this);
    }

    public static SettingsFragment3 newInstance(String prefKey, String title) {

        final SettingsFragment3 fragment = new SettingsFragment3();
        final Bundle args = new Bundle();
        // The root key tells the preference fragment which screen to show. These arguments are
        // later handed unchanged to the child SettingsFragment2.
        args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, prefKey);

        // With a null title the module_title entry is left out of the arguments.
        if (title != null) {
            args.putString("module_title", title);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final ViewBinder bindings = ViewBinder.inflate(R.layout.fragment_settings_module, inflater, container);

        // After the fragment is recreated, the child fragment manager has already restored the
        // child, so looking it up first avoids adding a second copy.
        moduleFragment = (SettingsFragment2) getChildFragmentManager().findFragmentById(R.id.fragment_container);

        // A new child is created only when none was found and this fragment is attached.
        if (moduleFragment == null && FragmentUtils.isAttached(this)) {
            moduleFragment = new SettingsFragment2();
            moduleFragment.setArguments(getArguments());
            getChildFragmentManager().beginTransaction().add(R.id.fragment_container, moduleFragment).commit();
        }

        setupToolbar((Toolbar) bindings.findView(R.id.toolbar));

        final View root = bindings.getRoot();
        onViewAttached(root);
        return root;
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat preferenceFragmentCompat, PreferenceScreen preferenceScreen) {

        // The nested screen's key becomes the new instance's preference root, and its title is
        // passed along. The title is read with toString without a null check.
        getNavigationDelegate().navigateTo(SettingsFragment3.newInstance(preferenceScreen.getKey(), preferenceScreen.getTitle().toString()), null);

        return false;
    }

    @Override
    public void onButtonClick(AlertDialogFragment alertDialogFragment, int i) {
        // Handling depends on the dialog tag, and tags other than these three are ignored.
        if("version_info_dialog_fragment".equals(alertDialogFragment.getTag())) {
            // Only the negative button copies the debug info to the clipboard, and this dialog is
            // not dismissed here.
            if(i == DialogInterface.BUTTON_NEGATIVE && getActivity() != null) {

                final ClipboardManager clipboard =
                        (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

                final ClipData clip =
                        ClipData.newPlainText("Copied Text", AppVersionInfo.getDebugInfo(requireContext()));

                if(clipboard != null) {
                    clipboard.setPrimaryClip(clip);
                }
            }
        } else if ("logout_dialog".equals(alertDialogFragment.getTag())) {
            // The dialog is dismissed whichever button was pressed, and only the positive button
            // starts a logout.
            alertDialogFragment.dismiss();

            if(i == DialogInterface.BUTTON_POSITIVE) {
                // The loading indicator is switched on before LogoutFragment is added; after that,
                // the view model's loading state drives it through onChanged.
                moduleFragment.setLoading(true);

                if (FragmentUtils.isAttached(this)) {
                    getChildFragmentManager().beginTransaction()
                                             .add(
                                                     LogoutFragment.newInstance(),
                                                     "logout_fragment")
                                             .commit();
                }
            }
        } else if ("reset_sync".equals(alertDialogFragment.getTag())) {
            alertDialogFragment.dismiss();

            if(i == DialogInterface.BUTTON_POSITIVE) {
                viewModel.resetSync();
            }
        }
    }

    public void handleLogoutChange(Boolean loading) {
        // A null value leaves the child's loading state as it is.
        if (loading != null) {
            moduleFragment.setLoading(loading);
        }
    }
}
