/*
 * Declares a stateless singleton object that has no members or behaviour.
 */
package uniffi.wcr_mobile

object NoHandle
