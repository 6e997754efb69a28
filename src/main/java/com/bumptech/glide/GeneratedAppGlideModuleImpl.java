package com.bumptech.glide;

import android.content.Context;

import com.zendelix.sdk.OAGlideModule;

import java.util.Collections;
import java.util.Set;

/**
 * What Glide's annotation processor generates for the app's {@link OAGlideModule} (written by hand:
 * the build runs no annotation processor). Glide looks this class up by name.
 */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {

    private final OAGlideModule appGlideModule;

    /**
     * Glide creates this class by reflection through a constructor taking a Context, so that
     * signature stays even though the context is not used.
     */
    public GeneratedAppGlideModuleImpl(Context context) {
        appGlideModule = new OAGlideModule();
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @Override
    public Set<Class<?>> getExcludedModuleClasses() {
        // Nothing is excluded, so every module Glide finds is kept.
        return Collections.emptySet();
    }

    @Override
    GeneratedRequestManagerFactory getRequestManagerFactory() {
        // This override is package-private, which is why the class lives in Glide's own package.
        return new GeneratedRequestManagerFactory();
    }
}
