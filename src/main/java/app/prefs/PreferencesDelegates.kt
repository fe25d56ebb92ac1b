/*
 * Returns a PreferencesDataStoreProperty built from the given name, optional corruption handler,
 * migration producer and scope, so a Context property can lazily share one store; migrations
 * default to an empty list.
 */
package app.prefs

import C4.I_2
import C4.J0_2
import C4.J_2
import C4.W_2
import Z.h_2
import a0.b_2
import android.content.Context
import kotlin.properties.ReadOnlyProperty

fun preferencesDataStore(
    name: String,
    corruptionHandler: b_2<*>? = null,
    produceMigrations: (Context) -> List<*> = {
        emptyList<Any?>()
    },
    // Default scope: IO dispatcher with a supervisor job
    scope: I_2 = J_2.a(W_2.b() + J0_2.b(null, 1, null))
):
ReadOnlyProperty<Context, h_2<*>> = PreferencesDataStoreProperty(
    name,
    corruptionHandler,
    produceMigrations,
    scope
)
