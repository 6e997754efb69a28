package com.zendelix.showcase.viewmodel

/**
 * What a view model hands its screen: the step it is at and the data it holds then (null while
 * nothing is loaded).
 *
 * @param D the data, e.g. the lists a bookmark sheet shows
 * @param S the steps, an enum of the view model
 */
class ViewState<D, S>(val status: S, val data: D?)
