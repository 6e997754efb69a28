package com.zendelix.sdk.objects.project.map;

/**
 * A royalty that applies to the tiles of a map (JSON via ObjectMappers). The app passes royalties
 * on per tile URL pattern without reading them.
 */
public class MapRoyalty {
}
