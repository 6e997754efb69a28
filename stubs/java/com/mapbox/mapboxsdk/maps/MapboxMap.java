/*
 * Stand-in for the Mapbox Maps SDK (`com.mapbox.mapboxsdk`): the map a MapView delivers. Only a
 * type here so far; the app's calls on it are added with their callers.
 */
package com.mapbox.mapboxsdk.maps;

public class MapboxMap {
}
