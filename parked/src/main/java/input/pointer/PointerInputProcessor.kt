/*
 * Turns each raw pointer event into resolved changes whose previous fields come from the moment
 * that pointer went down. Press data is kept per pointer id between calls, so events must arrive
 * in order, and clear() forgets all of it.
 */
package input.pointer

/** Keeps track of the pointer position at the time if the pointer down events. */
internal class PointerInputProcessor {
    private val pressRecords = mutableMapOf<PointerId, PressRecord>()

    fun clear() {
        pressRecords.clear()
    }

    fun processEvent(
        pointerInputEvent: PointerInputEvent,
        positionCalculator: PositionCalculator
    ): PointerInputChangeResult {
        val resolvedChanges = LinkedHashMap<PointerId, ResolvedPointerInputChange>(
            pointerInputEvent.changes.size
        )

        val changes = pointerInputEvent.changes
        for (i in 0 until changes.size) {
            val change = changes[i]

            val pressRecord = pressRecords[change.id]

            // If a pointer goes down at 100 and then moves at 120 and 140, both moves report
            // previousUptime 100. Without a record, the change serves as its own previous sample.
            val pressTime = pressRecord?.uptime ?: change.uptime

            val pressPosition = pressRecord?.let {
                // The stored original event position is mapped through the calculator each time it
                // is read.
                positionCalculator.calculatePosition(it.position)
            } ?: change.position

            val previousDown = pressRecord?.down ?: false

            resolvedChanges[change.id] = ResolvedPointerInputChange(
                id = change.id,
                uptime = change.uptime,
                position = change.position,
                pressed = change.pressed,
                previousUptime = pressTime,
                previousPosition = pressPosition,
                previousPressed = previousDown,
                isInitiallyConsumed = false,
                type = change.type,
                historical = change.historical,
                scrollDelta = change.scrollDelta
            )

            // Only pressed changes keep a record, so previousPressed is true exactly when a record
            // existed.
            if (change.pressed) {
                pressRecords[change.id] = PressRecord(
                    change.uptime,
                    change.originalEventPosition, change.pressed, change.type
                )
            } else {
                pressRecords.remove(change.id)
            }
        }
        return PointerInputChangeResult(resolvedChanges, pointerInputEvent)
    }

    private class PressRecord(val uptime: Long, val position: Long, val down: Boolean, val type: Int)
}
