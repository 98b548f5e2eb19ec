/*
 * StationSetup field by field, in declaration order.
 */
package uniffi.wcr_mobile

import java.nio.ByteBuffer

/**
 * StationSetup crosses as ten values in a fixed order: four strings, a UInt, two strings, a
 * UShort, a string and a Boolean.
 */
internal object FfiConverterTypeStationSetup: FfiConverterRustBuffer<StationSetup> {
    override fun read(buf: ByteBuffer): StationSetup {
        // Each read here must match write's order place by place. Most fields are strings, so if
        // the two orders drift apart the code still compiles, but one value lands in another
        // field, such as grid in callsign.
        return StationSetup(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterUShort.read(buf),
            FfiConverterString.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    /**
     * The size is the sum of each field's size. The UInt adds 4 bytes and the UShort adds 2; the
     * other fields take what their own converters report.
     */
    override fun allocationSize(value: StationSetup) = (
            FfiConverterString.allocationSize(value.`home`) +
            FfiConverterString.allocationSize(value.`callsign`) +
            FfiConverterString.allocationSize(value.`grid`) +
            FfiConverterString.allocationSize(value.`mode`) +
            FfiConverterUInt.allocationSize(value.`frequencyKhz`) +
            FfiConverterString.allocationSize(value.`preset`) +
            FfiConverterString.allocationSize(value.`modem73`) +
            FfiConverterUShort.allocationSize(value.`radioPort`) +
            FfiConverterString.allocationSize(value.`radioName`) +
            FfiConverterBoolean.allocationSize(value.`btVhfFast`)
    )

    /**
     * Writes in the order read expects. A new field has to go in at the same place in read,
     * allocationSize and write.
     */
    override fun write(value: StationSetup, buf: ByteBuffer) {
        FfiConverterString.write(value.`home`, buf)
        FfiConverterString.write(value.`callsign`, buf)
        FfiConverterString.write(value.`grid`, buf)
        FfiConverterString.write(value.`mode`, buf)
        FfiConverterUInt.write(value.`frequencyKhz`, buf)
        FfiConverterString.write(value.`preset`, buf)
        FfiConverterString.write(value.`modem73`, buf)
        FfiConverterUShort.write(value.`radioPort`, buf)
        FfiConverterString.write(value.`radioName`, buf)
        FfiConverterBoolean.write(value.`btVhfFast`, buf)
    }
}
