/*
 * Mirrors the native RustBuffer struct as a JNA Structure, and its field order must match the C
 * layout. Buffers are allocated and freed through native UniffiLib calls, and each call is
 * followed by a status check. In contrast, create only wraps values that already exist and never
 * touches native memory. asByteBuffer exposes the first len bytes as a big-endian view.
 */
package uniffi.wcr_mobile

import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A JNA Structure which corresponds to the C `RustBuffer` struct.
 */
@Structure.FieldOrder("capacity", "len", "data")
internal open class RustBuffer : Structure() {
    @JvmField var capacity: Long = 0
    @JvmField var len: Long = 0
    @JvmField var data: Pointer? = null

    /**
     * Set the contents of this Structure from another RustBuffer
     */
    internal fun setValue(other: RustBuffer) {
        capacity = other.capacity
        len = other.len
        data = other.data
    }

    /**
     * Convert this RustBuffer to a ByteBuffer
     */
    fun asByteBuffer(): ByteBuffer? {
        return this.data?.let {
            // Only len bytes are exposed here, not the full capacity.
            val buffer = it.getByteBuffer(0, this.len)
            buffer?.order(ByteOrder.BIG_ENDIAN)
            buffer
        }
    }

    companion object {
        internal fun alloc(size: ULong = 0UL): RustBuffer.ByValue {
            val status = UniffiRustCallStatus()
            // Note: need to convert the size to a `Long` value to make this work with JVM.
            val buf = UniffiLib.ffi_wcr_mobile_rustbuffer_alloc(size.toLong(), status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            // Even a request for zero bytes must return a non-null pointer, or alloc throws.
            if (buf.data == null) {
                throw RuntimeException("RustBuffer.alloc() returned null data pointer (size=${size})")
            }
            return buf
        }

        /**
         * Narrows each ULong to a Long; no allocation or status check happens here.
         */
        internal fun create(capacity: ULong, len: ULong, data: Pointer?): RustBuffer.ByValue {
            var buf = RustBuffer.ByValue()
            buf.capacity = capacity.toLong()
            buf.len = len.toLong()
            buf.data = data
            return buf
        }

        internal fun free(buf: RustBuffer.ByValue) {
            val status = UniffiRustCallStatus()
            UniffiLib.ffi_wcr_mobile_rustbuffer_free(buf, status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        }
    }

    /**
     * ByValue passes the struct by value across native calls, while ByReference passes a pointer
     * to it.
     */
    class ByValue: RustBuffer(), Structure.ByValue

    class ByReference: RustBuffer(), Structure.ByReference
}
