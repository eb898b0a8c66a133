/*
 * Reads one byte from a MemorySegment at the given index.
 */
package memory.segment

import memory.MemorySegment

internal interface SegmentByteReader {
    fun readByte(segment: MemorySegment, index: Int): Byte
}
