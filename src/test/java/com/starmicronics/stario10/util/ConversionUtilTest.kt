/*
 * Checks ConversionUtil's little-endian codec, including its clamping and short-input rules, and
 * the hex and bracket rendering of nested values and reflected fields.
 */
package com.starmicronics.stario10.util

import org.junit.Assert.assertEquals
import org.junit.Test

class ConversionUtilTest {

  @Test
  fun bytesRoundTripLittleEndian() {
    assertEquals(listOf<Byte>(0x78, 0x56, 0x34, 0x12), ConversionUtil.intToBytes(0x12345678))
    assertEquals(0x12345678, ConversionUtil.bytesToInt(ConversionUtil.intToBytes(0x12345678)))
    // The sign bit carries through: bytes FE FF FF FF read as 0xFFFFFFFE, which is -2 as an Int.
    assertEquals(-2, ConversionUtil.bytesToInt(listOf<Byte>(-2, -1, -1, -1)))
    // A negative size is written as 0, and fewer than 4 bytes read as 0.
    assertEquals(listOf<Byte>(0, 0, 0, 0), ConversionUtil.intToBytes(-5))
    assertEquals(0, ConversionUtil.bytesToInt(listOf<Byte>(1, 2, 3)))
  }

  @Test
  fun readableTextOfNestedValuesAndFields() {
    val nested = mapOf("k" to listOf(byteArrayOf(0x0A, -1), arrayOf<Any>("x", 1), intArrayOf(2)), 3 to null)
    // The ByteArray prints as hex, while the object array and the IntArray print as decimal. mapOf
    // keeps insertion order, so "k" comes before 3.
    assertEquals("[k : [[0A, FF], [x, 1], [2]], 3 : null]", ConversionUtil.toReadableString(nested))

    class Sample(val name: String, val bytes: List<Byte>)
    val sample = Sample("s", listOf(1))
    // Field order here follows the constructor, though reflection does not promise it.
    assertEquals(mapOf("name" to "s", "bytes" to listOf<Byte>(1)), ConversionUtil.fieldsToMap(sample))
    assertEquals("name : s, bytes : [01]", ConversionUtil.fieldsToString(sample))
  }
}
