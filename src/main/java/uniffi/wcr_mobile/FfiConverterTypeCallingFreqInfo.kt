/*
 * CallingFreqInfo field by field, in declaration order.
 */
package uniffi.wcr_mobile

import java.nio.ByteBuffer

/**
 * Reads and writes a CallingFreqInfo as four length-prefixed UTF-8 strings (group, mhz, label,
 * then detail) in one buffer. read must take them in the same order that write puts them, or the
 * fields come back swapped.
 */
internal object FfiConverterTypeCallingFreqInfo: FfiConverterRustBuffer<CallingFreqInfo> {
    override fun read(buf: ByteBuffer): CallingFreqInfo {
        return CallingFreqInfo(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    /**
     * This is an upper bound. Each string counts 4 length bytes plus 3 per UTF-16 unit, so mhz
     * "145.500" reserves 4 + 21 = 25 bytes but writes only 11.
     */
    override fun allocationSize(value: CallingFreqInfo) = (
            FfiConverterString.allocationSize(value.`group`) +
            FfiConverterString.allocationSize(value.`mhz`) +
            FfiConverterString.allocationSize(value.`label`) +
            FfiConverterString.allocationSize(value.`detail`)
    )

    override fun write(value: CallingFreqInfo, buf: ByteBuffer) {
        FfiConverterString.write(value.`group`, buf)
        FfiConverterString.write(value.`mhz`, buf)
        FfiConverterString.write(value.`label`, buf)
        FfiConverterString.write(value.`detail`, buf)
    }
}
