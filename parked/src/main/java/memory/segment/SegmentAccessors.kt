/*
 * Holds one byte reader that reads from a MemorySegment through getByte at the given index, and
 * exposes it through getByteReader.
 */
package memory.segment

import memory.MemorySegment

internal object SegmentAccessors {
    private val byteReader: SegmentByteReader =
        object : SegmentByteReader {
            override fun readByte(segment: MemorySegment, index: Int): Byte = segment.getByte(index)
        }

    private val segmentContext: SegmentContext = object : SegmentContext {}

    // Delegates every read to the shared byte reader
    private val delegatingReader: SegmentByteReaderContext =
        object : SegmentByteReaderContext {
            // Looks the reader up through getByteReader on each call instead of keeping its own
            // reference.
            override fun readByte(segment: MemorySegment, index: Int): Byte =
                getByteReader().readByte(segment, index)
        }

    fun getByteReader(): SegmentByteReader = byteReader
}
