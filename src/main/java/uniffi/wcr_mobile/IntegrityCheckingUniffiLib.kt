/*
 * Binds a set of native functions from the wcr_mobile library to Kotlin through JNA direct
 * mapping: a Short checksum per exported API function, plus an Int contract version number.
 * The object's initializer registers these bindings and then hands the object to the
 * contract-version check and the checksum check. Any first use of the object therefore runs both
 * checks exactly once.
 */
package uniffi.wcr_mobile

import com.sun.jna.Native

internal object IntegrityCheckingUniffiLib {
    /**
     * Registration must come first, because the checks receive this object and call its external
     * functions, which stay unbound until register has run.
     */
    init {
        Native.register(IntegrityCheckingUniffiLib::class.java, findLibraryName("wcr_mobile"))
        uniffiCheckContractApiVersion(this)
        uniffiCheckApiChecksums(this)
    }

    // Touching the object runs the registration and checks above.
    internal fun ensureInitialized() {}

    /**
     * The checksum getters take no arguments and only report a value computed on the native side.
     */
    external fun uniffi_wcr_mobile_checksum_func_airtime_seconds(): Short

    external fun uniffi_wcr_mobile_checksum_func_bt_vhf_fast_warning(): Short

    external fun uniffi_wcr_mobile_checksum_func_calling_freqs(): Short

    external fun uniffi_wcr_mobile_checksum_func_chat_clear(): Short

    external fun uniffi_wcr_mobile_checksum_func_chat_remove(): Short

    external fun uniffi_wcr_mobile_checksum_func_chat_report(): Short

    external fun uniffi_wcr_mobile_checksum_func_chat_send(): Short

    external fun uniffi_wcr_mobile_checksum_func_chat_send_file(): Short

    external fun uniffi_wcr_mobile_checksum_func_chat_snapshot(): Short

    external fun uniffi_wcr_mobile_checksum_func_core_version(): Short

    external fun uniffi_wcr_mobile_checksum_func_describe_frequency(): Short

    external fun uniffi_wcr_mobile_checksum_func_frequency_warning(): Short

    external fun uniffi_wcr_mobile_checksum_func_grid_from_location(): Short

    external fun uniffi_wcr_mobile_checksum_func_presets(): Short

    external fun uniffi_wcr_mobile_checksum_func_radio_setting(): Short

    external fun uniffi_wcr_mobile_checksum_func_start_station(): Short

    external fun uniffi_wcr_mobile_checksum_func_station_call(): Short

    external fun uniffi_wcr_mobile_checksum_func_station_log(): Short

    external fun uniffi_wcr_mobile_checksum_func_station_status(): Short

    external fun ffi_wcr_mobile_uniffi_contract_version(): Int
}
