package app.packages

import android.content.Context
import android.util.Base64
import android.util.Log

import java.io.ByteArrayInputStream
import java.io.ObjectInputStream

/**
 * Utility functions to read white list from Shared Preferences.
 * Supports both current and legacy Flutter formats automatically.
 */
object WhiteListUtil {

    private const val LEGACY_PREFIX = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu"
    /**
     * Every current value also starts with LEGACY_PREFIX, so the current prefix must be tested
     * before the legacy one.
     */
    private const val CURRENT_PREFIX = "$LEGACY_PREFIX!["
    private const val FILENAME = "FlutterSharedPreferences"
    /**
     * Dart code writes this list under this file and key; if either name differs, the list always
     * reads as empty.
     */
    private const val KEY_NAME = "flutter.prefs_white_list_packages"

    /**
     * Loads the list of white-listed package names from Shared Preferences.
     *
     * It handles storage format changes by detecting whether the data is in the
     * old Base64-encoded format or the new custom string format.
     *
     * @param context The application context.
     * @return A list of strings, where each is a package name. Returns an empty list
     *         if the preference key doesn't exist, is empty, has an unknown prefix, or
     *         if the legacy data fails to decode.
     */
    fun loadWhiteList(context: Context): List<String> {
        val prefs = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE)
        // A missing key and an empty string both become "" and give an empty list below.
        val rawData = prefs.getString(KEY_NAME, "") ?: ""

        if (rawData.isEmpty()) {
            return emptyList()
        }

        // Branch order matters: swapping the first two would send current-format data to the
        // Base64 decoder.
        return when {
            // Check for the NEW format first.
            rawData.startsWith(CURRENT_PREFIX) -> {
                Log.d("WhiteListUtil", "Found and parsing custom string format.")
                parseCustomList(rawData)
            }

            // Check for the LEGACY format.
            rawData.startsWith(LEGACY_PREFIX) -> {
                Log.d("WhiteListUtil", "Found and decoding legacy Base64 format.")
                // A Base64 error, a deserialization error, or a stored object that is not a List
                // gives an empty list instead of an exception.
                try {
                    parseLegacyBase64List(rawData)
                } catch (e: Exception) {
                    Log.e("WhiteListUtil", "Failed to decode legacy Base64 format. Data may be corrupt.", e)
                    emptyList()
                }
            }

            // If the prefix is somehow missing, return an empty list.
            else -> emptyList()
        }
    }

    /**
     * Parses data stored in the new, custom format.
     *
     * The custom format is a comma-separated list of package names enclosed in
     * a string with a specific prefix and a single trailing character.
     *
     * Example format: "prefix![pkg1,pkg2,pkg3]"
     *
     * @param data The raw string from SharedPreferences.
     * @return A list of stripped package names.
     */
    fun parseCustomList(data: String): List<String> {
        // 1. Slice the base prefix from the beginning of the string.
        val dataWithoutPrefix = data.substringAfter("![", "")

        // 2. Slice the trailing suffix (the "]" character).
        val list = dataWithoutPrefix.dropLast(1)

        // Also reached when "![" is missing, because substringAfter then returns "". Example: ![a,
        // "b"] keeps a, "b" and gives [a, b]; ![a,,b] keeps an empty entry.
        if (list.isEmpty()) {
            return emptyList()
        }

        // 3. Split by comma, strip whitespace and surrounding quotes.
        return list.split(',')
            .map { it.trim().removeSurrounding("\"") }
    }

    /**
     * Parses data stored in the old, legacy Base64 format.
     *
     * This format is a standard Java serialization of a List<String>, encoded
     * into a Base64 string.
     *
     * @param data The raw Base64 string from SharedPreferences (including the prefix).
     * @return The deserialized list of strings.
     */
    @Suppress("UNCHECKED_CAST")
    fun parseLegacyBase64List(data: String): List<String> {
        // 1. Slice the prefix from the beginning of the string.
        val base64 = data.substring(LEGACY_PREFIX.length)

        // 2. Decode the Base64 string into a byte array.
        val byteArray = Base64.decode(base64, Base64.DEFAULT)

        // 3. Deserialize the byte array back into a Java object.
        return ObjectInputStream(ByteArrayInputStream(byteArray)).use { ois ->
            ois.readObject() as List<String>
        }
    }
}
