package com.zendelix.showcase.trackrecorder

import com.zendelix.navigation.RouteCourseManager

/**
 * The recorder service's route course manager as handed to the recorder's screens.
 */
class RouteCourseController(val routeCourseManager: RouteCourseManager)
