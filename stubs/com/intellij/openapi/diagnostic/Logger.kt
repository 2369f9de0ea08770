// Stand-in for the host IDE's logger, over java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(private val logger: java.util.logging.Logger) {
  fun info(message: String) = logger.info(message)
  fun warn(message: String) = logger.warning(message)
  fun error(error: Throwable) = logger.log(Level.SEVERE, error.message, error)

  companion object {
    // Named by the bare class name; the platform adds a leading '#'.
    @JvmStatic fun getInstance(type: Class<*>) = Logger(java.util.logging.Logger.getLogger(type.name))
  }
}
