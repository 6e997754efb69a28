package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Bundle
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.utils.BundleUtils
import java.util.UUID

/**
 * Edits a facility in the facility repository (a new one starts at the {@code location} of the
 * screen's initial arguments), with its documents.
 */
class FacilityViewModel(application: Application) : OoiEditViewModel<Facility, Facility.Builder>(application) {

    override fun loadRequest(id: String): BaseRequest<Facility> = repositoryManager.getFacilities().loadItem(id)

    /**
     * Without initial arguments the point is null.
     */
    override fun createOoi(initialArgs: Bundle?): Facility =
        Facility.builder().point(initialArgs?.let { BundleUtils.getApiLocation(it, "location") }).build()

    override fun newBuilder(ooi: Facility): Facility.Builder = ooi.newBuilder()

    /** A facility the user may not change is not stored (the request answers null). */
    override fun saveRequest(ooi: Facility): BaseRequest<Facility> =
        if (isNewOoi) repositoryManager.getFacilities().saveItem(ooi)
        else repositoryManager.getFacilities().tryUpdate(ooi) ?: repositoryManager.getFacilities().loadItem("")

    override fun deleteRequest(ooi: Facility): BaseRequest<Boolean> =
        repositoryManager.getFacilities().deleteItems(listOf(ooi.id))

    /** Makes a new document of the file at this URI; [onFinished] gets it (it is not added yet). */
    fun loadDocument(uri: String, onFinished: (Document?) -> Unit) {
        val json = ObjectMappers.getSharedMapper().createObjectNode()
        // A fresh random id, so adding the document never replaces one already in the facility.
        json.put("id", UUID.randomUUID().toString())
        json.put("type", "document")
        json.put("url", uri)
        // onFinished runs before this returns; nothing is loaded from the URI.
        onFinished(ObjectMappers.getSharedMapper().convertValue(json, Document::class.java))
    }

    /**
     * A document with the same id is replaced and moved to the end: adding b' with b's id to [a,
     * b] gives [a, b'].
     */
    fun addDocument(document: Document) = update { facility ->
        documents(facility.documents.filter { it.id != document.id } + document)
    }

    /**
     * An id the facility does not hold leaves the documents as they are.
     */
    fun removeDocument(document: Document) = update { facility -> documents(facility.documents.filter { it.id != document.id }) }
}
