package com.zendelix.showcase.dialogs.download

import com.zendelix.sdk.objects.ooi.snippet.OoiType

/**
 * The category trees a category picker can show.
 */
class CategoryPickerType private constructor() {

    /**
     * A category tree and the content type whose categories it holds.
     */
    enum class CategoryTreeKind(val ooiType: OoiType) {
        /** The tour categories the route planner plans for. */
        ROUTING_TOUR_TREE(OoiType.TOUR),
        CONDITION_TREE(OoiType.CONDITION),
        GASTRONOMY_TREE(OoiType.GASTRONOMY),
        POI_TREE(OoiType.POI),
        FACILITY_TREE(OoiType.FACILITY),
        /** The tour categories a user names as favoured sports. */
        FAVORED_SPORTS(OoiType.TOUR);

        companion object {
            /** @return the tree of this content type's categories, null when it has none */
            @JvmStatic
            fun from(ooiType: OoiType?): CategoryTreeKind? = values().firstOrNull { it.ooiType == ooiType }
        }
    }
}
