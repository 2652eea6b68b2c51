/*
 * Converts between 32-bit integers and 4-byte little-endian byte lists, and turns any value into
 * readable text. toReadableString is the hub: it dispatches on the runtime type and recurses
 * through mapToString and collectionToString. Nested maps, lists and arrays therefore come out as
 * bracketed, comma-separated text, with bytes as two hex digits. fieldsToMap and fieldsToString
 * read an object's non-static declared fields by reflection, and fieldsToString renders each value
 * through toReadableString. All members live in a companion object, so they are called on the
 * class with no instance.
 */
package com.starmicronics.stario10.util

import java.lang.reflect.Modifier

internal class ConversionUtil {
    companion object {
        /**
         * Reads a 4-byte little-endian integer from a byte list.
         */
        fun bytesToInt(data: List<Byte>): Int {
            // Fewer than four bytes give 0 rather than a partial value, and bytes past the fourth
            // are ignored.
            if (data.size < 4) return 0
            // The infix and and shl share a precedence and group left to right, so each byte is
            // masked before it is shifted, and the mask undoes sign extension. Example:
            // [-2,-1,-1,-1] sums to 254 + 65280 + 16711680 + (255 shl 24). The last term is
            // -16777216 as an Int, so the total is -2.
            return (data[0].toInt() and 0xFF) +
                    (data[1].toInt() and 0xFF shl 8) +
                    (data[2].toInt() and 0xFF shl 16) +
                    (data[3].toInt() and 0xFF shl 24)
        }

        /**
         * Converts a collection to a bracketed string.
         */
        fun collectionToString(values: Collection<*>): String {
            val sb = StringBuilder()
            sb.append("[")
            for ((i, value) in values.withIndex()) {
                sb.append(toReadableString(value))
                // The separator is skipped after the last index, so an empty collection gives "[]"
                // and a single element gives no comma.
                if (i != values.size - 1) sb.append(", ")
            }
            sb.append("]")
            return sb.toString()
        }

        /**
         * Converts a map into a formatted string representation.
         */
        fun mapToString(map: Map<*, *>): String {
            val sb = StringBuilder()
            sb.append("[")
            for ((i, entry) in map.entries.withIndex()) {
                // Keys and values are both rendered recursively, so a nested container keeps its
                // own brackets inside an entry.
                sb.append(toReadableString(entry.key) + " : " + toReadableString(entry.value))
                if (i != map.size - 1) sb.append(", ")
            }
            sb.append("]")
            return sb.toString()
        }

        /**
         * Converts an integer to a 4-byte little-endian list.
         */
        fun intToBytes(size: Int): List<Byte> {
            // Negative input is clamped to 0, so intToBytes(-5) gives four zero bytes and
            // negatives never round-trip, although bytesToInt can return them.
            val s = if (size >= 0) size else 0
            return listOf(
                (s and 0xFF).toByte(),
                ((s shr 8) and 0xFF).toByte(),
                ((s shr 16) and 0xFF).toByte(),
                ((s shr 24) and 0xFF).toByte()
            )
        }

        /**
         * Converts object fields into a map.
         */
        fun fieldsToMap(instance: Any): Map<String, Any?> {
            val map = mutableMapOf<String, Any?>()
            // declaredFields covers only the object's own class, not its superclasses, and
            // reflection promises no particular order.
            val fields = instance.javaClass.declaredFields
            for (field in fields) {
                if (!Modifier.isStatic(field.modifiers)) {
                    // Setting isAccessible lets private fields be read. Unlike fieldsToString, a
                    // failing get here propagates to the caller.
                    field.isAccessible = true
                    map[field.name] = field.get(instance)
                }
            }
            return map
        }

        /**
         * Describes the fields of an object as a string.
         */
        fun fieldsToString(instance: Any): String {
            val sb = StringBuilder()
            val fields = instance.javaClass.declaredFields
            for (field in fields) {
                if (!Modifier.isStatic(field.modifiers)) {
                    field.isAccessible = true
                    // A field that can't be read is dropped silently. The comma is added only once
                    // the builder holds text, so skipped fields leave no stray separator.
                    try {
                        val name = field.name
                        val value = field.get(instance)
                        if (sb.isNotEmpty()) sb.append(", ")
                        sb.append(name + " : " + toReadableString(value))
                    } catch (_: Exception) { }
                }
            }
            return sb.toString()
        }

        /**
         * Returns a human-readable representation of the value.
         */
        fun toReadableString(value: Any?): String {
            // Each call catches its own exceptions, so a nested value whose rendering throws
            // becomes "Unknown" in place while its siblings still render.
            return try {
                when (value) {

                    //String
                    is String -> {
                        value
                    }

                    //Byte
                    is Byte -> {
                        // A signed byte is formatted from its unsigned value as two hex digits, so
                        // -1 gives "FF" and 10 gives "0A".
                        String.format("%02X", value)
                    }

                    //Map
                    is Map<*, *> -> {
                        mapToString(value)
                    }

                    //Collection
                    is Collection<*> -> {
                        collectionToString(value)
                    }

                    //Object array
                    is Array<*> -> {
                        // Arrays are turned into lists so they share the collection format;
                        // otherwise else would print the array's JVM identity string.
                        collectionToString(value.toList())
                    }

                    //Primitive arrays
                    is IntArray -> collectionToString(value.toList())
                    is DoubleArray -> collectionToString(value.toList())
                    is FloatArray -> collectionToString(value.toList())
                    is CharArray -> collectionToString(value.toList())
                    is BooleanArray -> collectionToString(value.toList())
                    is LongArray -> collectionToString(value.toList())
                    is ShortArray -> collectionToString(value.toList())
                    is ByteArray -> collectionToString(value.toList())
                    else -> {
                        // A null value also lands here and gives "null", which is how a null map
                        // value renders.
                        value.toString()
                    }

                }
            } catch (_: Exception) {
                "Unknown"
            }
        }
    }
}
