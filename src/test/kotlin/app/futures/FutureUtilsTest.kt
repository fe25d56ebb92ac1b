package app.futures

import kotlinx.coroutines.CompletableDeferred
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.ExecutionException

class FutureUtilsTest {
    @Test
    fun futureCarriesTheValueFailureOrCancellationOfTheDeferred() {
        val value = CompletableDeferred<String>()
        val valueFuture = value.asListenableFuture()
        assertFalse(valueFuture.isDone)
        value.complete("done")
        assertEquals("done", valueFuture.get())

        val failure = CompletableDeferred<String>()
        val failureFuture = failure.asListenableFuture()
        failure.completeExceptionally(IllegalStateException("broken"))
        assertTrue(assertThrows(ExecutionException::class.java) { failureFuture.get() }.cause is IllegalStateException)

        val cancelled = CompletableDeferred<String>()
        val cancelledFuture = cancelled.asListenableFuture()
        cancelled.cancel()
        assertTrue(cancelledFuture.isCancelled)
    }
}
