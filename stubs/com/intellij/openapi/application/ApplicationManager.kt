// Stand-in for the host IDE's application: a pool of daemon threads for background work.
package com.intellij.openapi.application

import java.util.concurrent.Executors
import java.util.concurrent.Future

class Application internal constructor() {
  private val pool = Executors.newCachedThreadPool { Thread(it, "pooled").apply { isDaemon = true } }

  fun executeOnPooledThread(action: Runnable): Future<*> = pool.submit(action)
}

object ApplicationManager {
  private val application = Application()

  @JvmStatic fun getApplication() = application
}
