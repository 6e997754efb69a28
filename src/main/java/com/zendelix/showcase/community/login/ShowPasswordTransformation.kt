package com.zendelix.showcase.community.login

import android.text.method.HideReturnsTransformationMethod

/**
 * Shows the typed password in clear text (the eye toggle of [EmailLoginFragment]); line breaks stay
 * hidden as in any single-line field.
 */
class ShowPasswordTransformation : HideReturnsTransformationMethod()
