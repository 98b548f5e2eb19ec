/*
 * Binds the wcr_mobile library's RustBuffer calls and exported functions to Kotlin through JNA
 * direct mapping. Strings, records, lists and optionals cross as RustBuffer values; numbers cross
 * as their plain JVM types. Each call takes the status to fill in as its last argument.
 */
package uniffi.wcr_mobile

import com.sun.jna.Native

internal object UniffiLib {
    /**
     * The integrity checks run first, so a library of another contract or API fails before any
     * function here is bound.
     */
    init {
        IntegrityCheckingUniffiLib.ensureInitialized()
        Native.register(UniffiLib::class.java, findLibraryName("wcr_mobile"))
    }

    // Touching the object runs the checks and the registration above.
    internal fun ensureInitialized() {}

    external fun uniffi_wcr_mobile_fn_func_airtime_seconds(`preset`: RustBuffer.ByValue, `bytes`: Int, uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

    external fun uniffi_wcr_mobile_fn_func_bt_vhf_fast_warning(uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

    external fun uniffi_wcr_mobile_fn_func_calling_freqs(uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

    external fun uniffi_wcr_mobile_fn_func_core_version(uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

    external fun uniffi_wcr_mobile_fn_func_describe_frequency(`mhz`: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

    external fun uniffi_wcr_mobile_fn_func_frequency_warning(`mhz`: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

    external fun uniffi_wcr_mobile_fn_func_grid_from_location(`lat`: Double, `lon`: Double, uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

    external fun uniffi_wcr_mobile_fn_func_presets(uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

    external fun uniffi_wcr_mobile_fn_func_chat_clear(`conv`: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

    external fun uniffi_wcr_mobile_fn_func_chat_remove(`conv`: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

    external fun uniffi_wcr_mobile_fn_func_chat_report(`to`: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

    external fun uniffi_wcr_mobile_fn_func_chat_send(`to`: RustBuffer.ByValue, `text`: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

    external fun uniffi_wcr_mobile_fn_func_chat_send_file(`to`: RustBuffer.ByValue, `name`: RustBuffer.ByValue, `data`: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

    external fun uniffi_wcr_mobile_fn_func_chat_snapshot(uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

    external fun uniffi_wcr_mobile_fn_func_radio_setting(`what`: RustBuffer.ByValue, `value`: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

    external fun uniffi_wcr_mobile_fn_func_start_station(`setup`: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

    external fun uniffi_wcr_mobile_fn_func_station_call(`method`: RustBuffer.ByValue, `path`: RustBuffer.ByValue, `body`: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

    external fun uniffi_wcr_mobile_fn_func_station_log(`lines`: Int, uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

    external fun uniffi_wcr_mobile_fn_func_station_status(uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

    external fun ffi_wcr_mobile_rustbuffer_alloc(`size`: Long, uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

    external fun ffi_wcr_mobile_rustbuffer_free(`buf`: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus, ): Unit
}
