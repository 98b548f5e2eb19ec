/*
 * A list of PresetInfo as an i32 count followed by the items.
 */
package uniffi.wcr_mobile

import java.nio.ByteBuffer

internal object FfiConverterSequenceTypePresetInfo: FfiConverterRustBuffer<List<PresetInfo>> {
    override fun read(buf: ByteBuffer): List<PresetInfo> {
        val len = buf.getInt()
        return List<PresetInfo>(len) {
            FfiConverterTypePresetInfo.read(buf)
        }
    }

    override fun allocationSize(value: List<PresetInfo>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypePresetInfo.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<PresetInfo>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypePresetInfo.write(it, buf)
        }
    }
}
