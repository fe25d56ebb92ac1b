/*
 * Reads stored preferences from an input stream through a companion function, rethrowing only
 * InvalidProtocolBufferException as c_2 with a fixed message and the original exception as cause.
 */
package app.prefs

import Z.c_2
import androidx.datastore.preferences.protobuf.InvalidProtocolBufferException
import app.prefs.f_2
import java.io.InputStream

abstract class PreferencesSerializer {
    companion object {
        // Parses the stored preferences proto from the stream.
        fun readFrom(input: InputStream): f_2 {
            try {
                return f_2.S(input)
            } catch (exception: InvalidProtocolBufferException) {
                throw c_2("Unable to parse preferences proto.", exception)
            }
        }
    }
}
