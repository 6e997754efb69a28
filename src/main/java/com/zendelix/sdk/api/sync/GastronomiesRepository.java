/*
 * Stores Gastronomy objects under the GASTRONOMIES type; loading, saving, deleting and syncing all
 * come from ObjectRepository.
 */
package com.zendelix.sdk.api.sync;

import com.zendelix.sdk.objects.ooi.verbose.Gastronomy;

/**
 * The gastronomy entries the user keeps.
 */
public class GastronomiesRepository extends ObjectRepository<Gastronomy> {

    GastronomiesRepository(RepositoryManager manager) {
        super(manager, Type.GASTRONOMIES, Gastronomy.class);
    }
}
