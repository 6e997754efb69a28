package com.zendelix.showcase.content.edit

/**
 * The text fields of an object's description that the edit pages change, one per text of
 * {@code Texts}. Their names are the argument keys of the pages.
 */
enum class DescriptionField {
    SHORT,
    LONG,
    DIRECTIONS,
    STARTING_POINT,
    DESTINATION,
    TERMS,
    TIP,
    SAFETY_GUIDELINES,
    EQUIPMENT,
    ADDITIONAL_INFO
}
