package com.intellij.profiler.ultimate.async

import com.intellij.execution.ExecutionException
import com.intellij.openapi.project.Project
import com.intellij.profiler.api.AttachableTargetProcess
import com.intellij.profiler.api.configurations.ProfilerConfigurationState
import com.intellij.profiler.ultimate.profilerMessage
import java.io.File

/** A target started by an external build, which leaves an error file next to the dump when it fails. */
class StartedFromExternalSystemProcess(pid: Int) : AttachableTargetProcess(pid)

/** An error when no readable agent file is at [path], else null. */
fun validateAgentPath(path: String, project: Project, settings: ProfilerConfigurationState): ExecutionException? =
  if (File(path).let { it.isFile && it.canRead() }) null else ExecutionException(profilerMessage("async.agent.not.found", path, settings.name))

/** A path with spaces is quoted. */
fun tryToHandleSpacesInAgentPath(path: String): String = if (' ' in path) "\"$path\"" else path

/** The async profiler extension the host registers for Java run configurations. */
internal class AsyncProfilerConfigurationExtension : AsyncProfilerConfigurationExtensionBase()
