/*
 * StationReply as its code and then its body.
 */
package uniffi.wcr_mobile

import java.nio.ByteBuffer

/**
 * Reads and writes a StationReply as its UShort code, which takes 2 bytes, then its string body.
 * read, allocationSize and write must keep this same field order, or every later byte shifts.
 */
internal object FfiConverterTypeStationReply: FfiConverterRustBuffer<StationReply> {
    override fun read(buf: ByteBuffer): StationReply {
        return StationReply(
            FfiConverterUShort.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: StationReply) = (
            FfiConverterUShort.allocationSize(value.`code`) +
            FfiConverterString.allocationSize(value.`body`)
    )

    override fun write(value: StationReply, buf: ByteBuffer) {
        FfiConverterUShort.write(value.`code`, buf)
        FfiConverterString.write(value.`body`, buf)
    }
}
