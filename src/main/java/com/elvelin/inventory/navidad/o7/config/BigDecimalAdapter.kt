/*
 * Converts JSON to BigDecimal and back, mapping null to null in both directions.
 */
package com.elvelin.inventory.navidad.o7.config

import java.math.BigDecimal
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson

class BigDecimalAdapter {
    @FromJson fun fromJson(reader: JsonReader): BigDecimal? {
        return if (reader.peek() == JsonReader.Token.NULL) {
            reader.nextNull()
        } else {
            // nextString also returns a JSON number as its text, so the decimal is built without
            // going through a double. Non-numeric text throws NumberFormatException.
            BigDecimal(reader.nextString())
        }
    }

    @ToJson fun toJson(writer: JsonWriter, decimal: BigDecimal?) {
        if (decimal == null) {
            writer.nullValue()
        } else {
            writer.value(decimal)
        }
    }
}
