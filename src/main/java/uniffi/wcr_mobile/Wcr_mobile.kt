/*
 * Connects Kotlin to the native wcr_mobile library through UniFFI. Each public function lowers its
 * Kotlin arguments with FfiConverter objects and calls the matching UniffiLib entry point inside
 * uniffiRustCall. It then lifts the returned buffer or value back into Kotlin types.
 * uniffiRustCall gives the callee a fresh UniffiRustCallStatus, and once the call returns,
 * uniffiCheckCallStatus turns any non-success status into an exception. The contract version and
 * per-function checksums are compared with fixed values and throw on mismatch, while the trailing
 * helpers run the other way, writing a Kotlin callback's outcome into a status owned by the native
 * caller.
 */
package uniffi.wcr_mobile

// A system property can override the name of the native library.
@Synchronized
internal fun findLibraryName(componentName: String): String {
    // The key embeds componentName, so "wcr" would give uniffi.component.wcr.libraryOverride. Any
    // non-null property value wins, and @Synchronized on this top-level function makes concurrent
    // lookups take turns on one lock.
    val libOverride = System.getProperty("uniffi.component.$componentName.libraryOverride")
    if (libOverride != null) {
        return libOverride
    }
    // Without an override the name is fixed and does not depend on componentName at all.
    return "wcr_mobile"
}

/**
 * The status is created here and filled in by the callee. The callback's result is held until the
 * status has been checked, so a failed call throws and that value is never returned.
 */
private inline fun <U, E: kotlin.Exception> uniffiRustCallWithError(errorHandler: UniffiRustCallStatusErrorHandler<E>, callback: (UniffiRustCallStatus) -> U): U {
    var status = UniffiRustCallStatus();
    var returnValue = callback(status)
    // This has to run after the callback returns, because only then have code and error_buf been
    // written.
    uniffiCheckCallStatus(errorHandler, status)
    return returnValue
}

// Check the call status and throw an error if necessary.
internal fun<E: kotlin.Exception> uniffiCheckCallStatus(errorHandler: UniffiRustCallStatusErrorHandler<E>, status: UniffiRustCallStatus) {
    // Codes are tested in the order success, declared error, panic. Any other code reaches the
    // last branch and is reported raw, so a code of 7 gives "Unknown rust call status: 7".
    if (status.isSuccess()) {
        return
    } else if (status.isError()) {
        // The handler chooses which exception type the error buffer is lifted into, and its result
        // is thrown here, not returned.
        throw errorHandler.lift(status.error_buf)
    } else if (status.isPanic()) {
        // A panic may carry its message in the buffer; an empty buffer means
        // no message is available.
        if (status.error_buf.len > 0) {
            throw InternalException(FfiConverterString.lift(status.error_buf))
        } else {
            throw InternalException("Rust panic")
        }
    } else {
        throw InternalException("Unknown rust call status: ${status.code}")
    }
}

// Call a rust function that returns a plain value
private inline fun <U> uniffiRustCall(callback: (UniffiRustCallStatus) -> U): U {
    // Passing the null handler means this path declares no error type, but panics and unknown
    // codes still throw InternalException through uniffiCheckCallStatus.
    return uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler, callback)
}

internal fun uniffiCheckContractApiVersion(lib: IntegrityCheckingUniffiLib) {
    // Any value other than exactly 30 throws; the check is for equality, not a minimum.
    val scaffolding_contract_version = lib.ffi_wcr_mobile_uniffi_contract_version()
    if (30 != scaffolding_contract_version) {
        throw RuntimeException("UniFFI contract version mismatch: try cleaning and rebuilding your project")
    }
}

@Suppress("UNUSED_PARAMETER")
internal fun uniffiCheckApiChecksums(lib: IntegrityCheckingUniffiLib) {
    // Each exported function has its own expected checksum, and the first mismatch throws.
    // Int.toShort keeps the low 16 bits, so values above 32767 wrap negative, for example
    // 54237.toShort() is -11299, which is compared with the Short the library returns.
    if (lib.uniffi_wcr_mobile_checksum_func_airtime_seconds() != 25493.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_wcr_mobile_checksum_func_bt_vhf_fast_warning() != 22343.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_wcr_mobile_checksum_func_calling_freqs() != 12531.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_wcr_mobile_checksum_func_core_version() != 54237.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_wcr_mobile_checksum_func_describe_frequency() != 58791.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_wcr_mobile_checksum_func_frequency_warning() != 9019.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_wcr_mobile_checksum_func_grid_from_location() != 65095.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_wcr_mobile_checksum_func_presets() != 24011.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_wcr_mobile_checksum_func_chat_clear() != 50294.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_wcr_mobile_checksum_func_chat_remove() != 53923.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_wcr_mobile_checksum_func_chat_report() != 33248.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_wcr_mobile_checksum_func_chat_send() != 29242.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_wcr_mobile_checksum_func_chat_send_file() != 4388.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_wcr_mobile_checksum_func_chat_snapshot() != 63740.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_wcr_mobile_checksum_func_radio_setting() != 18253.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_wcr_mobile_checksum_func_start_station() != 12467.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_wcr_mobile_checksum_func_station_call() != 20905.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_wcr_mobile_checksum_func_station_log() != 38488.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_wcr_mobile_checksum_func_station_status() != 1482.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
}

/**
 * @suppress
 */
fun uniffiEnsureInitialized() {
    // ensureInitialized runs on the integrity-checking object first and on UniffiLib second.
    IntegrityCheckingUniffiLib.ensureInitialized()
    UniffiLib.ensureInitialized()
}

// Public interface members begin here.

// Runs the block and destroys the object afterwards, ignoring errors from destroy().
inline fun <T : Disposable?, R> T.use(block: (T) -> R): R {
    // The block's result is returned only after the finally clause has run destroy. If the block
    // throws, that exception still propagates and destroy still runs.
    try {
        return block(this)
    } finally {
        try {
            // N.B. our implementation is on the nullable type `Disposable?`.
            this?.destroy()
        } catch (e: Throwable) {
            // swallow
        }
    }
}


/**
 * preset and bytes are lowered left to right and passed with the status as the last argument. The
 * optional converter yields null when the native side returns no value.
 */
fun airtimeSeconds(`preset`: kotlin.String, `bytes`: kotlin.UInt): kotlin.Double? {
            return FfiConverterOptionalDouble.lift(
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_wcr_mobile_fn_func_airtime_seconds(
        FfiConverterString.lower(`preset`),FfiConverterUInt.lower(`bytes`),_status)
}
    )
}

    
/**
 * Only the status is passed, and the returned string buffer is lifted into a Kotlin String.
 */
fun btVhfFastWarning(): kotlin.String {
            return FfiConverterString.lift(
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_wcr_mobile_fn_func_bt_vhf_fast_warning(_status)
}
    )
}

    
/**
 * The sequence converter lifts the whole list from the single returned buffer.
 */
fun callingFreqs(): List<CallingFreqInfo> {
            return FfiConverterSequenceTypeCallingFreqInfo.lift(
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_wcr_mobile_fn_func_calling_freqs(_status)
}
    )
}

    
fun coreVersion(): kotlin.String {
            return FfiConverterString.lift(
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_wcr_mobile_fn_func_core_version(_status)
}
    )
}

    
/**
 * The frequency crosses as the caller's text, unparsed on this side. A null result comes from the
 * optional converter.
 */
fun describeFrequency(`mhz`: kotlin.String): kotlin.String? {
            return FfiConverterOptionalString.lift(
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_wcr_mobile_fn_func_describe_frequency(
        FfiConverterString.lower(`mhz`),_status)
}
    )
}

    
/**
 * Same shape as describeFrequency: the mhz text goes in as is and an optional string comes back.
 */
fun frequencyWarning(`mhz`: kotlin.String): kotlin.String? {
            return FfiConverterOptionalString.lift(
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_wcr_mobile_fn_func_frequency_warning(
        FfiConverterString.lower(`mhz`),_status)
}
    )
}

    
/**
 * lat and lon go across as Doubles with no range check here, so out-of-range coordinates reach the
 * native function as given.
 */
fun gridFromLocation(`lat`: kotlin.Double, `lon`: kotlin.Double): kotlin.String? {
            return FfiConverterOptionalString.lift(
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_wcr_mobile_fn_func_grid_from_location(
        FfiConverterDouble.lower(`lat`),FfiConverterDouble.lower(`lon`),_status)
}
    )
}

    
/**
 * The list is lifted in one step from a single buffer, like callingFreqs.
 */
fun presets(): List<PresetInfo> {
            return FfiConverterSequenceTypePresetInfo.lift(
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_wcr_mobile_fn_func_presets(_status)
}
    )
}

    
/**
 * conv is forwarded unchanged, and the result may be null via the optional converter.
 */
fun chatClear(`conv`: kotlin.String): kotlin.String? {
            return FfiConverterOptionalString.lift(
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_wcr_mobile_fn_func_chat_clear(
        FfiConverterString.lower(`conv`),_status)
}
    )
}

    
fun chatRemove(`conv`: kotlin.String): kotlin.String? {
            return FfiConverterOptionalString.lift(
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_wcr_mobile_fn_func_chat_remove(
        FfiConverterString.lower(`conv`),_status)
}
    )
}

    
fun chatReport(`to`: kotlin.String): kotlin.String? {
            return FfiConverterOptionalString.lift(
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_wcr_mobile_fn_func_chat_report(
        FfiConverterString.lower(`to`),_status)
}
    )
}

    
/**
 * to and text are lowered in that order, matching the native parameter order.
 */
fun chatSend(`to`: kotlin.String, `text`: kotlin.String): kotlin.String? {
            return FfiConverterOptionalString.lift(
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_wcr_mobile_fn_func_chat_send(
        FfiConverterString.lower(`to`),FfiConverterString.lower(`text`),_status)
}
    )
}

    
/**
 * The full data array is lowered together with both strings in one native call; nothing is split
 * into chunks here.
 */
fun chatSendFile(`to`: kotlin.String, `name`: kotlin.String, `data`: kotlin.ByteArray): kotlin.String? {
            return FfiConverterOptionalString.lift(
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_wcr_mobile_fn_func_chat_send_file(
        FfiConverterString.lower(`to`),FfiConverterString.lower(`name`),FfiConverterByteArray.lower(`data`),_status)
}
    )
}

    
/**
 * The result is a plain String, not an optional, so a value always comes back unless the status
 * check throws.
 */
fun chatSnapshot(): kotlin.String {
            return FfiConverterString.lift(
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_wcr_mobile_fn_func_chat_snapshot(_status)
}
    )
}

    
fun radioSetting(`what`: kotlin.String, `value`: kotlin.String): kotlin.String? {
            return FfiConverterOptionalString.lift(
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_wcr_mobile_fn_func_radio_setting(
        FfiConverterString.lower(`what`),FfiConverterString.lower(`value`),_status)
}
    )
}

    
/**
 * StationSetup is lowered as one record by its own converter before the call.
 */
fun startStation(`setup`: StationSetup): kotlin.String? {
            return FfiConverterOptionalString.lift(
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_wcr_mobile_fn_func_start_station(
        FfiConverterTypeStationSetup.lower(`setup`),_status)
}
    )
}

    
/**
 * method, path and body are plain strings lowered in order. The reply is lifted as a StationReply
 * record rather than an optional.
 */
fun stationCall(`method`: kotlin.String, `path`: kotlin.String, `body`: kotlin.String): StationReply {
            return FfiConverterTypeStationReply.lift(
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_wcr_mobile_fn_func_station_call(
        FfiConverterString.lower(`method`),FfiConverterString.lower(`path`),FfiConverterString.lower(`body`),_status)
}
    )
}

    
/**
 * lines is unsigned, so a negative count cannot be expressed from Kotlin.
 */
fun stationLog(`lines`: kotlin.UInt): kotlin.String {
            return FfiConverterString.lift(
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_wcr_mobile_fn_func_station_log(
        FfiConverterUInt.lower(`lines`),_status)
}
    )
}

    
fun stationStatus(): kotlin.String {
            return FfiConverterString.lift(
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_wcr_mobile_fn_func_station_status(_status)
}
    )
}

/**
 * These codes are written into UniffiRustCallStatus.code. The callback helpers below set 1 for
 * declared errors and 2 for any other exception, and leave the code untouched on success.
 */
const val UNIFFI_CALL_SUCCESS: Byte = 0
const val UNIFFI_CALL_ERROR: Byte = 1
const val UNIFFI_CALL_UNEXPECTED_ERROR: Byte = 2

private const val UNIFFI_HANDLEMAP_INITIAL: Long = 1L
private const val UNIFFI_HANDLEMAP_DELTA: Long = 2L

// Runs a foreign call and reports any exception to Rust as an unexpected error.
/**
 * @suppress
 */
internal fun <T> uniffiTraitInterfaceCall(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
) {
    try {
        // writeReturn runs only if makeCall returned. Only kotlin.Exception is caught, so other
        // Throwables escape to the caller.
        writeReturn(makeCall())
    } catch(e: kotlin.Exception) {
        var e_str: String
        try {
            // If building the trace itself throws, the message falls back to an empty string so
            // the status is still set.
            e_str = e.stackTraceToString()
        } catch (ex: Throwable) {
            e_str = ""
        }
        // Code and buffer are set together, so the native caller finds the lowered trace in
        // error_buf.
        callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
        callStatus.error_buf = FfiConverterString.lower(e_str)
    }
}

// Like uniffiTraitInterfaceCall, but exceptions of type E are lowered as declared errors.
@Suppress("UNCHECKED_CAST")
internal inline fun <T, reified E: kotlin.Throwable> uniffiTraitInterfaceCallWithError(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
    lowerError: (E) -> RustBuffer.ByValue
) {
    try {
        writeReturn(makeCall())
    } catch(e: kotlin.Exception) {
        // The reified E makes this runtime type check possible, which is why the function is
        // inline. With E as a declared error type, such an error goes through lowerError with code
        // 1, while an IllegalStateException falls to code 2 with its trace.
        if (e is E) {
            callStatus.code = UNIFFI_CALL_ERROR
            callStatus.error_buf = lowerError(e as E)
        } else {
            var e_str: String
            try {
                e_str = e.stackTraceToString()
            } catch (ex: Throwable) {
                e_str = ""
            }
            callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
            callStatus.error_buf = FfiConverterString.lower(e_str)
        }
    }
}
