/*
 * Lets ListWrapper values cross the Flutter channel as one tag byte followed by the standard
 * encoding of their list; reading reverses this, and every other value goes to the base codec.
 */
package app.codec

import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

// Adds type tag -127 (0x81) for ListWrapper values, encoded as their wrapped list.
open class ExtendedCodec : StandardMessageCodec() {
    override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
        if (type == (-127).toByte()) {
            val list = readValue(buffer) as? List<*>
            // A payload that is not a list decodes to null rather than to a wrapper.
            return list?.let { ListWrapper.create(it) }
        }
        return super.readValueOfType(type, buffer)
    }

    override fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        if (value is ListWrapper) {
            // write keeps only the low eight bits of its int argument, so -127 becomes the same
            // byte that readValueOfType checks for.
            stream.write(-127)
            writeValue(stream, value.unwrap())
        } else super.writeValue(stream, value)
    }
}
