package app.futures

import androidx.concurrent.futures.CallbackToFutureAdapter

import com.google.common.util.concurrent.ListenableFuture

import kotlinx.coroutines.Deferred

import java.util.concurrent.CancellationException

/**
 * Returns a [ListenableFuture] that mirrors the outcome of this [Deferred].
 *
 * When the [Deferred] is cancelled the returned future is cancelled too; any other
 * failure is passed on as the future's exception.
 *
 * @param tag Debug tag attached to the returned future.
 */
fun <T> Deferred<T>.asListenableFuture(
    tag: Any? = "Deferred.asListenableFuture"
): ListenableFuture<T> =
    CallbackToFutureAdapter.getFuture { attachCompleter(it, tag) }

private fun <T> Deferred<T>.attachCompleter(
    completer: CallbackToFutureAdapter.Completer<T>,
    tag: Any?
): Any? {

    // Runs exactly once when the Deferred finishes; cause is null only on normal completion, so
    // getCompleted cannot throw there.
    invokeOnCompletion { cause ->
        when {
            cause != null -> {
                when (cause) {
                    // If cancellation was requested, then also cancel the Future
                    is CancellationException -> completer.setCancelled()
                    else -> completer.setException(cause)
                }
            }
            else -> completer.set(getCompleted())
        }
    }

    // CallbackToFutureAdapter uses this return value only as the future's debug description.
    return tag
}
