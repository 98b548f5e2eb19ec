/*
 * A list of CallingFreqInfo as an i32 count followed by the items.
 */
package uniffi.wcr_mobile

import java.nio.ByteBuffer

internal object FfiConverterSequenceTypeCallingFreqInfo: FfiConverterRustBuffer<List<CallingFreqInfo>> {
    override fun read(buf: ByteBuffer): List<CallingFreqInfo> {
        val len = buf.getInt()
        return List<CallingFreqInfo>(len) {
            FfiConverterTypeCallingFreqInfo.read(buf)
        }
    }

    override fun allocationSize(value: List<CallingFreqInfo>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeCallingFreqInfo.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<CallingFreqInfo>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeCallingFreqInfo.write(it, buf)
        }
    }
}
