// Stand-in for the host IDE's execution API: executors, platforms and run configuration extensions.
package com.intellij.execution

import com.intellij.execution.configurations.JavaParameters
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.execution.configurations.RunnerSettings
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.util.SystemInfo

/**
 * Only an id here; the platform's Executor is abstract, with icon, text and tool window members.
 */
open class Executor(val id: String)

enum class Platform {
  WINDOWS, UNIX;

  companion object {
    @JvmStatic fun current() = if (SystemInfo.isWindows) WINDOWS else UNIX
  }
}

open class ExecutionException(message: String) : Exception(message)

abstract class RunConfigurationExtension {
  abstract fun isApplicableFor(configuration: RunConfigurationBase<*>): Boolean

  abstract fun <T : RunConfigurationBase<*>> updateJavaParameters(
    configuration: T,
    params: JavaParameters,
    runnerSettings: RunnerSettings?,
    executor: Executor
  )

  open fun decorate(console: ConsoleView, configuration: RunConfigurationBase<*>, executor: Executor): ConsoleView = console
}
