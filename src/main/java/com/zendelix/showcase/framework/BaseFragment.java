package com.zendelix.showcase.framework;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.view.ActionMode;
import androidx.core.util.Pair;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleOwner;

import com.zendelix.sdk.OAX;
import com.zendelix.showcase.R;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.List;

/**
 * Base class of the app's screens and dialogs. A screen sits in a container and shows as a plain
 * fragment; added without a container (e.g. through {@link #addChild}) it shows as a dialog.
 * <p>
 * When it is attached, the fields marked {@link Inject}, {@link Listener} or
 * {@link InjectListener} get the host that implements their type: for the default scope the target
 * fragment, else the parent fragment, else the activity; for {@link Inject.Scope#ACTIVITY} only the
 * activity.
 */
public class BaseFragment extends AppCompatDialogFragment {

    /**
     * Marks a field that gets the host implementing its type when the fragment is attached.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Inject {

        /** Whether attaching fails when no host implements the field's type. */
        boolean required() default false;

        /** Where the host is looked for. */
        Scope scope() default Scope.PARENT;

        enum Scope {
            /** Only the activity. */
            ACTIVITY,
            /** The target fragment, else the parent fragment, else the activity. */
            PARENT
        }
    }

    /**
     * Marks an optional listener field, injected like {@link Inject} with its defaults.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Listener {
    }

    /**
     * Marks an optional listener field, injected like {@link Inject} with its defaults.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface InjectListener {
    }

    /**
     * A parent that shows child screens and takes them off again when they are done.
     */
    public interface ChildFragmentListener {
        void onChildPopped(BaseFragment fragment);
    }

    /**
     * Opens screens in the host's container. Shared elements are the views the transition moves
     * to the new screen.
     */
    public interface NavigationDelegate {

        void navigateTo(Fragment fragment, @Nullable List<Pair<View, String>> sharedElements);

        /** Opens the screen and hands it the intent that asked for it. */
        void navigateTo(Fragment fragment, @Nullable Intent intent, @Nullable List<Pair<View, String>> sharedElements);

        default void navigateTo(Fragment fragment) {
            navigateTo(fragment, null);
        }

        /**
         * Goes to the screen or menu item with this tag.
         *
         * @return false when there is none
         */
        boolean navigateToTag(String tag);

        /** Like {@link #navigateToTag(String)}, handing the screen the intent. */
        boolean navigateToTag(String tag, @Nullable Intent intent);

        /**
         * Pops the back stack down to the screen with this tag.
         *
         * @return false when no screen on the back stack has the tag
         */
        boolean popToTag(String tag);

        /** Like {@link #popToTag(String)}, handing the screen the intent. */
        boolean popToTag(String tag, @Nullable Intent intent);

        /** Pops every screen above the root screen. */
        void clearBackStack();
    }

    /**
     * The host's navigation: its back stack, its menu, its overlay container and its action mode.
     */
    public interface Navigator extends NavigationDelegate {

        /** Takes the current screen off. */
        void popBackStack();

        /** The module on top of the host's back stack, or null. */
        @Nullable
        ModuleFragment getModule();

        boolean canNavigateBack();

        /** Whether a screen with this tag is open. */
        boolean hasFragment(String tag);

        /** Shows the screen in the overlay container above the map. */
        void onAddModule(Fragment fragment, @Nullable List<Pair<View, String>> sharedElements);

        default void onAddModule(Fragment fragment) {
            onAddModule(fragment, null);
        }

        boolean isOverlayShowing();

        boolean isSplashShowing();

        boolean isMenuItemSelected(String menuItem);

        void selectMenuItem(String menuItem);

        ActionMode startActionMode(ActionMode.Callback callback);
    }

    private OAX oa;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Injected right after super.onAttach, so the hosts are set before onCreate; each new
        // attach injects again.
        injectHosts(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reported after super.onStart and before super.onStop, so each shown report for the class
        // is paired with one hidden report.
        FragmentVisibilityListener.notifyShown(requireContext(), getClass());
    }

    @Override
    public void onStop() {
        FragmentVisibilityListener.notifyHidden(requireContext(), getClass());
        super.onStop();
    }

    /**
     * Shows a dialog as a child of this fragment, so it goes when this one goes and its
     * {@link Inject} fields get this fragment.
     */
    public void showDialog(DialogFragment dialog, String tag) {
        // The child fragment manager makes this fragment the dialog's parent, which findHost uses
        // for the dialog's injected fields.
        dialog.show(getChildFragmentManager(), tag);
    }

    /**
     * Adds a fragment without a container as a child of this one; a dialog fragment shows as a
     * dialog.
     */
    public void addChild(Fragment fragment, String tag) {
        // No container id, so nothing goes into a layout; commit throws once this fragment's state
        // is saved.
        getChildFragmentManager().beginTransaction()
                .add(fragment, tag)
                .commit();
    }

    /**
     * Dismisses the dialog that {@link #showDialog} showed under this tag, if it still shows.
     */
    public void dismissDialog(String tag) {
        final Fragment dialog = getChildFragmentManager().findFragmentByTag(tag);

        // Nothing is done when the tag finds no fragment or one that is not a dialog.
        if (dialog instanceof DialogFragment) {
            ((DialogFragment) dialog).dismiss();
        }
    }

    /**
     * Takes a child off: pops the child back stack down to and including the entry named by the
     * tag, or, with no such entry, removes the fragment.
     */
    public void removeFragment(@Nullable Fragment fragment, String tag) {
        final FragmentManager fragmentManager = getChildFragmentManager();

        // Only when an entry carries the tag is the stack popped; POP_BACK_STACK_INCLUSIVE also
        // takes off every entry above it.
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            if (tag.equals(fragmentManager.getBackStackEntryAt(i).getName())) {
                fragmentManager.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                return;
            }
        }

        // Only a fragment this manager holds is removed; a null or unknown fragment is ignored.
        if (fragment != null && fragmentManager.getFragments().contains(fragment)) {
            fragmentManager.beginTransaction()
                    .remove(fragment)
                    .commit();
        }
    }

    /**
     * Hides the soft keyboard shown for this fragment's views.
     */
    public void hideKeyboard() {
        final View view = getView();
        final InputMethodManager inputMethodManager = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Without a view (before onCreateView or after onDestroyView) or without the service,
        // nothing happens.
        if (view != null && inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Called when back is pressed while this screen shows: a sub-screen open in its sub-module
     * container closes.
     *
     * @return true when the screen handled it, false to let the host go back
     */
    public boolean onBackPressed() {
        // Pops only while the sub-module container holds a fragment, so other child entries do not
        // take the back press; isAdded comes first because getChildFragmentManager throws when
        // detached.
        return isAdded() && getChildFragmentManager().findFragmentById(R.id.fragment_container_sub_module) != null
                && getChildFragmentManager().popBackStackImmediate();
    }

    /**
     * @return the host's navigation (the activity when it is a {@link Navigator}), or null
     */
    public Navigator getNavigationDelegate() {
        final FragmentActivity activity = getActivity();

        // Only the activity is asked; a parent fragment that is a Navigator is not.
        return activity instanceof Navigator ? (Navigator) activity : null;
    }

    /**
     * @return the lifecycle of the view while there is one, else the fragment's own
     */
    @NonNull
    public LifecycleOwner getLifecycleOwner() {
        // getViewLifecycleOwner throws without a view, hence the fallback to the fragment.
        return getView() != null ? getViewLifecycleOwner() : this;
    }

    /**
     * @return the dialogs this screen shows over itself
     */
    public com.zendelix.showcase.framework.dialog.FragmentDialogs getDialogs() {
        // A new object on every call; hold on to it where state must be kept.
        return new com.zendelix.showcase.framework.dialog.FragmentDialogs(this);
    }

    /**
     * @return the SDK for this screen, made on first use
     */
    public OAX oa() {
        if (oa == null) {
            // requireContext, so the first call must come while attached; later calls reuse the
            // instance.
            oa = new OAX(requireContext());
        }

        return oa;
    }

    /**
     * Gives the fragment's {@link Inject}, {@link Listener} and {@link InjectListener} fields, of
     * its class and its superclasses, the host that implements their type.
     *
     * @throws IllegalStateException when a required host is missing
     */
    public static void injectHosts(Fragment fragment) {
        // getDeclaredFields lists one class's fields, private ones included, so each superclass is
        // read in turn; the walk stops at Fragment, whose fields and those above it are not read.
        for (Class<?> type = fragment.getClass(); type != null && type != Fragment.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                final Inject inject = field.getAnnotation(Inject.class);

                // Listener and InjectListener act as Inject with its defaults: PARENT scope, not
                // required.
                if (inject == null && !field.isAnnotationPresent(Listener.class) && !field.isAnnotationPresent(InjectListener.class)) {
                    continue;
                }

                final Inject.Scope scope = inject != null ? inject.scope() : Inject.Scope.PARENT;
                final Object host = findHost(fragment, field.getType(), scope);

                // A missing optional host writes null into the field, over any value it had.
                if (host == null && inject != null && inject.required()) {
                    throw new IllegalStateException(fragment.getClass().getSimpleName() + " needs a host implementing "
                            + field.getType().getName() + " (" + scope + ")");
                }

                // Needed to write private fields.
                field.setAccessible(true);
                try {
                    field.set(fragment, host);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("Cannot inject " + field, e);
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Nullable
    private static Object findHost(Fragment fragment, Class<?> type, Inject.Scope scope) {
        if (scope == Inject.Scope.PARENT) {
            // The target fragment is tried first, so it wins over the parent when both implement
            // the type.
            if (type.isInstance(fragment.getTargetFragment())) {
                return fragment.getTargetFragment();
            }
            if (type.isInstance(fragment.getParentFragment())) {
                return fragment.getParentFragment();
            }
        }

        // isInstance of null is false, so without an activity the result is null.
        return type.isInstance(fragment.getActivity()) ? fragment.getActivity() : null;
    }
}
