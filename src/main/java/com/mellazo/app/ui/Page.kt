/*
 * Lists the screens a page can be as a sealed set, so a `when` over Page must handle every case.
 */
package com.mellazo.app.ui

import com.mellazo.app.radio.Attachment

sealed interface Page {
  data class Conversation(val name: String) : Page
  /**
   * Compose() with no arguments is a blank draft with no attachment.
   */
  data class Compose(val to: String = "", val subject: String = "", val body: String = "",
    val file: Attachment? = null) : Page
  data class MailOpen(val id: Long) : Page
  /** Live-mail letter, by its id. */
  data class LiveMailOpen(val id: String) : Page
  /** Live-mail compose. */
  data class LiveCompose(val to: String = "", val subject: String = "") : Page
  data object Station : Page
  data object PlanVhf : Page
  data object PlanHf : Page
}
