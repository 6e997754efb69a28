package com.zendelix.showcase.billing

import com.zendelix.showcase.framework.BaseFragment

/**
 * A view that sells or checks a product: its page hands it the fragment it lives in and the
 * activity's billing state before it binds an object.
 */
interface ActivityAwareView {

    /**
     * Called before the object is bound, so the view has both when it binds.
     */
    fun provide(fragment: BaseFragment, viewModel: ActivityViewState)
}
