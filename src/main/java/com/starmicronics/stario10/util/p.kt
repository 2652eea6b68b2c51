package com.starmicronics.stario10.util

import java.lang.reflect.Modifier

internal class p {
    companion object a {
        /**
         * Reads a 4-byte little-endian integer from a byte list.
         */
        fun a(data: List<Byte>): Int {
            if (data.size < 4) return 0
            return (data[0].toInt() and 0xFF) +
                    (data[1].toInt() and 0xFF shl 8) +
                    (data[2].toInt() and 0xFF shl 16) +
                    (data[3].toInt() and 0xFF shl 24)
        }

        /**
         * Converts a collection to a bracketed string.
         */
        fun a(values: Collection<*>): String {
            val sb = StringBuilder()
            sb.append("[")
            for ((i, value) in values.withIndex()) {
                sb.append(c(value))
                if (i != values.size - 1) sb.append(", ")
            }
            sb.append("]")
            return sb.toString()
        }

        /**
         * Converts a map into a formatted string representation.
         */
        fun a(map: Map<*, *>): String {
            val sb = StringBuilder()
            sb.append("[")
            for ((i, entry) in map.entries.withIndex()) {
                sb.append(c(entry.key) + " : " + c(entry.value))
                if (i != map.size - 1) sb.append(", ")
            }
            sb.append("]")
            return sb.toString()
        }

        /**
         * Converts an integer to a 4-byte little-endian list.
         */
        fun a(size: Int): List<Byte> {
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
        fun a(instance: Any): Map<String, Any?> {
            val map = mutableMapOf<String, Any?>()
            val fields = instance.javaClass.declaredFields
            for (field in fields) {
                if (!Modifier.isStatic(field.modifiers)) {
                    field.isAccessible = true
                    map[field.name] = field.get(instance)
                }
            }
            return map
        }

        /**
         * Describes the fields of an object as a string.
         */
        fun b(instance: Any): String {
            val sb = StringBuilder()
            val fields = instance.javaClass.declaredFields
            for (field in fields) {
                if (!Modifier.isStatic(field.modifiers)) {
                    field.isAccessible = true
                    try {
                        val name = field.name
                        val value = field.get(instance)
                        if (sb.isNotEmpty()) sb.append(", ")
                        sb.append(name + " : " + c(value))
                    } catch (_: Exception) { }
                }
            }
            return sb.toString()
        }

        /**
         * Returns a human-readable representation of the value.
         */
        fun c(value: Any?): String {
            return try {
                when (value) {

                    //String
                    is String -> {
                        value
                    }

                    //Byte
                    is Byte -> {
                        String.format("%02X", value)
                    }

                    //Map
                    is Map<*, *> -> {
                        a(value)
                    }

                    //Collection
                    is Collection<*> -> {
                        a(value)
                    }

                    //Object array
                    is Array<*> -> {
                        a(value.toList())
                    }

                    //Primitive arrays
                    is IntArray -> a(value.toList())
                    is DoubleArray -> a(value.toList())
                    is FloatArray -> a(value.toList())
                    is CharArray -> a(value.toList())
                    is BooleanArray -> a(value.toList())
                    is LongArray -> a(value.toList())
                    is ShortArray -> a(value.toList())
                    is ByteArray -> a(value.toList() as Collection<Byte>)
                    else -> {
                        value.toString()
                    }

                }
            } catch (_: Exception) {
                "Unknown"
            }
        }
    }
}
