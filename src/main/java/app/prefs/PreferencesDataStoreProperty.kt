package app.prefs

import C4.I_2
import Z.h_2
import a0.b_2
import android.content.Context
import d0.e_2
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Property delegate that lazily creates one preferences data store and
 * reuses it for every Context it is read from.
 */
public class PreferencesDataStoreProperty internal constructor(
    private val name: String,
    private val corruptionHandler: b_2<*>?,
    private val produceMigrations: (Context) -> List<*>,
    private val scope: I_2
) : ReadOnlyProperty<Context, h_2<*>> {

    /**
     * Volatile so a store published inside the lock is seen by the unlocked fast-path read on
     * other threads.
     */
    @Volatile
    private var cachedStore: h_2<*>? = null
    private val lock = Any()

    override fun getValue(thisRef: Context, property: KProperty<*>): h_2<*> {
        // Lock so only one instance is created.
        return cachedStore ?: synchronized(lock) {
            // Checked again under the lock because another thread may have created the store while
            // this one waited.
            if (cachedStore == null) {
                // The application context is used, so the store never captures the Activity or
                // Service it was first read from.
                val applicationContext = thisRef.applicationContext
                cachedStore = e_2.a.b(
                    corruptionHandler,
                    produceMigrations(applicationContext),
                    scope
                ) { c0.b_2.a(applicationContext, name) }
            }
            cachedStore!!
        }
    }
}
