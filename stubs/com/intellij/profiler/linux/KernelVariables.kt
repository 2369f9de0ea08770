// Replacement for the profiler platform's Linux kernel variable check.
package com.intellij.profiler.linux

import com.intellij.execution.ExecutionException
import com.intellij.openapi.project.Project
import com.intellij.profiler.commonProfilerMessage
import java.io.File

class KernelVariable(val name: String, val requiredValue: String, val isValid: (String) -> Boolean)

sealed class KernelVariablesCheck

object AllKernelVariablesValid : KernelVariablesCheck()

class HasInvalidVariables(val invalid: List<KernelVariable>) : KernelVariablesCheck()

/**
 * Reads each variable from `/proc/sys/kernel` (or the folder in `profiler.sysctl.dir`) on Linux; elsewhere all
 * are valid. An unreadable variable is read as empty text.
 */
fun checkKernelVariablesOnLinuxOnly(variables: List<KernelVariable>): KernelVariablesCheck {
  if (!System.getProperty("os.name").startsWith("Linux")) return AllKernelVariablesValid
  val folder = File(System.getProperty("profiler.sysctl.dir") ?: "/proc/sys/kernel")
  val invalid = variables.filterNot { it.isValid(runCatching { File(folder, it.name).readText() }.getOrDefault("")) }
  return if (invalid.isEmpty()) AllKernelVariablesValid else HasInvalidVariables(invalid)
}

class KernelVariablesChangeRequiredException(check: HasInvalidVariables, val project: Project) : ExecutionException(
  commonProfilerMessage(
    "kernel.variables.change.required",
    check.invalid.joinToString { "${it.name}=${it.requiredValue}" },
    check.invalid.joinToString(" ") { "kernel.${it.name}=${it.requiredValue}" }
  )
)
