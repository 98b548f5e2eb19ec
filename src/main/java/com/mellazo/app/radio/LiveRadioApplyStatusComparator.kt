/*
 * Orders heard rows so the most recently heard comes first.
 */
package com.mellazo.app.radio

/**
 * Larger lastHeard values sort earlier.
 */
internal val heardByLastHeardDescending: Comparator<HeardRow> = compareByDescending { it.lastHeard }
