package com.mellazo.app.ui

/** The steps of first setup, each with its step number. */
enum class SetupStep(val number: Int) { Radio(1), Bluetooth(1), You(2), Levels(3), Permissions(4) }
