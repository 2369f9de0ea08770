// Stand-in for the host IDE's promises, over CompletableFuture.
package org.jetbrains.concurrency

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

interface Promise<T> {
  /** Waits for the result; an error set on the promise is thrown. */
  fun blockingGet(timeoutMs: Int): T?
}

class AsyncPromise<T> : Promise<T> {
  private val future = CompletableFuture<T>()

  fun setResult(result: T?) = future.complete(result)

  fun setError(error: Throwable) = future.completeExceptionally(error)

  override fun blockingGet(timeoutMs: Int): T? =
    try {
      future.get(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
    }
    catch (e: ExecutionException) {
      throw e.cause ?: e
    }
}
