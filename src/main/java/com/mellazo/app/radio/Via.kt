/*
 * Names the two routes a line can arrive by; the sample chat uses Radio.
 */
package com.mellazo.app.radio

enum class Via { Radio, Internet }
