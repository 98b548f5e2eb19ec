/*
 * Something that holds native resources and frees them when destroy is called.
 */
package uniffi.wcr_mobile

interface Disposable {
    fun destroy()
}
