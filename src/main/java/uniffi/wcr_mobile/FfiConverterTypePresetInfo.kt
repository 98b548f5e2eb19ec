/*
 * PresetInfo field by field, in declaration order.
 */
package uniffi.wcr_mobile

import java.nio.ByteBuffer

/**
 * Reads and writes a PresetInfo in a fixed order: name and description as length-prefixed UTF-8
 * strings, then the usesRadioTnc flag through FfiConverterBoolean. Both sides keep this order.
 */
internal object FfiConverterTypePresetInfo: FfiConverterRustBuffer<PresetInfo> {
    override fun read(buf: ByteBuffer): PresetInfo {
        return PresetInfo(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    /**
     * The total is a sum of per-field bounds. The name "vhf-fm" alone counts 4 + 6 × 3 = 22 bytes.
     */
    override fun allocationSize(value: PresetInfo) = (
            FfiConverterString.allocationSize(value.`name`) +
            FfiConverterString.allocationSize(value.`description`) +
            FfiConverterBoolean.allocationSize(value.`usesRadioTnc`)
    )

    override fun write(value: PresetInfo, buf: ByteBuffer) {
        FfiConverterString.write(value.`name`, buf)
        FfiConverterString.write(value.`description`, buf)
        FfiConverterBoolean.write(value.`usesRadioTnc`, buf)
    }
}
