/*
 * Declares a provider whose getTopics passes a c_2 request to a w_2 and returns the d_2 built from
 * that call. create returns null when w_2.a.a gives no instance for the context. Otherwise it
 * wraps that instance in TopicsProviderImpl.
 */
package app.topics

import C4.I_2
import C4.J_2
import C4.W_2
import C4.g_2
import R2.d_2
import android.content.Context
import kotlin.coroutines.Continuation
import app.futures.b_2
import r0.c_2
import r0.w_2

abstract class TopicsProvider {

    abstract fun getTopics(request: c_2): d_2

    /**
     * Keeps the same w_2 for its whole lifetime, and each getTopics call starts a separate
     * request.
     */
    class TopicsProviderImpl(private val topicsManager: w_2) : TopicsProvider() {

        // Starts the manager's request in a new coroutine scope; the trailing arguments select the callees' default parameters
        override fun getTopics(request: c_2): d_2 =
            b_2.c(
                g_2.b(
                    J_2.a(W_2.c()),
                    null,
                    null,
                    { _: I_2, continuation: Continuation<Any?> -> topicsManager.a(request, continuation) },
                    3,
                    null
                ),
                null,
                1,
                null
            )

    }

    companion object {

        @JvmStatic
        fun create(context: Context): TopicsProvider? =
            w_2.a.a(context)?.let { TopicsProviderImpl(it) }

    }

}
