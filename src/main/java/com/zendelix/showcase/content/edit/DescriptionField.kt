package com.zendelix.showcase.content.edit

import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder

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
    ;

    /** Writes [text] as this text of the object that [builder] builds, keeping its other texts. */
    fun applyTo(builder: OoiDetailedBuilder<*, *>, text: String) {
        // Starts from the object's current texts so the other fields survive; an object without
        // texts starts empty.
        val texts = builder.getTexts()?.newBuilder() ?: Texts.builder()
        when (this) {
            SHORT -> texts.shortText(text)
            LONG -> texts.longText(text)
            DIRECTIONS -> texts.directions(text)
            STARTING_POINT -> texts.startingPoint(text)
            DESTINATION -> texts.destination(text)
            TERMS -> texts.terms(text)
            TIP -> texts.tip(text)
            SAFETY_GUIDELINES -> texts.safetyGuidelines(text)
            EQUIPMENT -> texts.equipment(text)
            ADDITIONAL_INFO -> texts.additionalInformation(text)
        }
        // The texts are rebuilt and set as one value, replacing the previous texts.
        builder.texts(texts.build())
    }
}
