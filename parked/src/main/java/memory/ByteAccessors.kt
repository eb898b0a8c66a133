/*
 * Defines accessors that read one byte from a memory segment; the checked accessor forwards to the
 * plain one, and the fallback overrides nothing.
 */
package memory

import segments.MemorySegment

val plainAccessor: ByteAccessor = object : ByteAccessor {
    override fun get(segment: MemorySegment, i: Int): Byte = segment.readByte(i)
}

private val fallbackAccessor: FallbackAccessor = object : FallbackAccessor {}

private val checkedAccessor: CheckedAccessor = object : CheckedAccessor {
    override fun get(segment: MemorySegment, i: Int): Byte = plainAccessor.get(segment, i)
}
