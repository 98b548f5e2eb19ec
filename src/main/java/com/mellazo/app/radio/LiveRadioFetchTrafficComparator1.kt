/*
 * Orders traffic rows by sequence, with the highest first.
 */
package com.mellazo.app.radio

/**
 * A larger seq means the row sorts earlier.
 */
internal val trafficBySeqDescending: Comparator<TrafficRow> = compareByDescending { it.seq }
