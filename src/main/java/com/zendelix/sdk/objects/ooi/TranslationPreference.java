package com.zendelix.sdk.objects.ooi;

/**
 * How a user wants content shown that is not translated into the app language.
 */
public enum TranslationPreference {
    /**
     * The only choice: content without a translation into the app language is hidden.
     */
    HIDE_UNTRANSLATED
}
