/*
 * Adds the async profiler's native agent to a Java run's VM options when the run's executor has
 * async profiler settings registered, and wraps the console of those same executors. Parameters
 * are built lazily: a function runs createTargetParameter for each environment request. That
 * function validates the agent and kernel settings, stores the settings and an AgentConfiguration
 * on the run configuration, and returns an -agentpath option whose paths are resolved per target.
 */
package com.intellij.profiler.ultimate.async

import com.intellij.execution.Executor
import com.intellij.execution.Platform
import com.intellij.execution.configurations.JavaParameters
import com.intellij.execution.configurations.JavaTargetDependentParameters
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.execution.configurations.RunnerSettings
import com.intellij.execution.target.TargetEnvironmentRequest
import com.intellij.execution.target.java.JavaTargetParameter
import com.intellij.execution.target.local.LocalTargetEnvironmentRequest
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.text.StringUtil
import com.intellij.profiler.DefaultProfilerExecutorGroup
import com.intellij.profiler.linux.HasInvalidVariables
import com.intellij.profiler.linux.KernelVariable
import com.intellij.profiler.linux.KernelVariablesChangeRequiredException
import com.intellij.profiler.linux.checkKernelVariablesOnLinuxOnly
import com.intellij.profiler.ultimate.JavaProfilerConfigurationExtension
import com.intellij.profiler.ultimate.ProfilerRunnerSettings
import com.intellij.profiler.ultimate.async.configurations.AsyncProfilerConfigurationStateBase
import com.intellij.profiler.ultimate.async.configurations.AsyncProfilerStarter
import com.intellij.profiler.ultimate.widget.JavaProfilerConsoleWidgetManager
import java.util.function.Function

internal abstract class AsyncProfilerConfigurationExtensionBase : JavaProfilerConfigurationExtension<AgentConfiguration>() {

  /**
   * Applies whenever AsyncProfilerStarter.canRun accepts the configuration, and also to every
   * configuration on Windows.
   */
  override fun isApplicableFor(configuration: RunConfigurationBase<*>) = AsyncProfilerStarter.canRun(configuration) || SystemInfo.isWindows

  final override fun <T : RunConfigurationBase<*>> updateJavaParameters(
    configuration: T,
    params: JavaParameters,
    runnerSettings: RunnerSettings?,
    executor: Executor
  ) {
    // Runs that are not profiler runs, and executors whose registered state is missing or not
    // async profiler state, leave params unchanged.
    if (runnerSettings is ProfilerRunnerSettings) {
      val profilerConfigurationState = DefaultProfilerExecutorGroup.getInstance()
        ?.getRegisteredSettings(executor.id)
        ?.state as? AsyncProfilerConfigurationStateBase
      if (profilerConfigurationState != null) {
        doUpdateJavaParameters(configuration, profilerConfigurationState, params)
      }
    }
  }

  /**
   * Subclasses may override this; by default the parameters are resolved for the local machine and
   * appended to the VM options.
   */
  protected open fun <T : RunConfigurationBase<*>> doUpdateJavaParameters(
    configuration: T,
    settings: AsyncProfilerConfigurationStateBase, params: JavaParameters
  ) {
    val profilerParameters = makeProfilerAgentParameters(configuration, settings)
    params.vmParametersList.addAll(profilerParameters.toLocalParameters())
  }

  protected fun <T : RunConfigurationBase<*>> makeProfilerAgentParameters(
    configuration: T,
    settings: AsyncProfilerConfigurationStateBase
  ): JavaTargetDependentParameters {
    val profilerParameters = JavaTargetDependentParameters()
    // The function runs only when the parameters are resolved against a request, so any exception
    // from createTargetParameter is thrown at that point.
    profilerParameters.addParameter(Function { createTargetParameter(it, settings, configuration) })
    return profilerParameters
  }

  private fun <T : RunConfigurationBase<*>> createTargetParameter(
    request: TargetEnvironmentRequest,
    settings: AsyncProfilerConfigurationStateBase,
    configuration: T
  ): JavaTargetParameter {
    // A null platform marks a local run; it selects the local agent path, turns on the kernel
    // variable check and falls back to Platform.current().
    val nativeTargetPlatform = if (request is LocalTargetEnvironmentRequest) null else request.targetPlatform.platform
    val nativeAgentPath = settings.getNativeAgentPath(nativeTargetPlatform)
    // A non-null result from validateAgentPath is an exception, and it is thrown.
    validateAgentPath(nativeAgentPath, configuration.project, settings)?.let { throw it }
    if (nativeTargetPlatform == null) {
      val kernelVariablesCheck = checkKernelVariablesOnLinuxOnly(requiredKernelVariables)
      if (kernelVariablesCheck is HasInvalidVariables) {
        throw KernelVariablesChangeRequiredException(kernelVariablesCheck, configuration.project)
      }
    }
    val agentPath = tryToHandleSpacesInAgentPath(nativeAgentPath)
    val targetPlatform = nativeTargetPlatform ?: Platform.current()
    val options = settings.agentOptions(targetPlatform)

    // These values are stored before the option is built, so each resolved request overwrites the
    // previous ones.
    configuration.putUserData(profilerConfigurationStateKey, settings)
    val agentConfiguration = AgentConfiguration(agentPath, options, configuration.name)
    configuration.putUserData(profilerParametersKey, agentConfiguration)

    val dumpFile = agentConfiguration.resultSnapshot.dumpFile
    val agentArgs = options.startAgent(dumpFile)
    // This string is only logged; the returned parameter is assembled by the builder from
    // nativeAgentPath.
    val vmParameters = "-agentpath:$agentPath=$agentArgs"
    LOG.info("start profiler from run configuration, add VM parameters: $vmParameters")

    val dumpLocalPath = dumpFile.canonicalPath
    val builder = JavaTargetParameter.Builder(setOf(nativeAgentPath), setOf(dumpLocalPath))
    builder.fixed("-agentpath:")
    builder.resolved(nativeAgentPath)
    // The dump path is removed from the end of the arguments so that it can be resolved
    // separately. For example, the arguments "start,file=/tmp/a.jfr" with the dump path
    // "/tmp/a.jfr" give the fixed text "=start,file=". If the arguments do not end with the dump
    // path, they are kept unchanged.
    builder.fixed("=" + StringUtil.trimEnd(agentArgs, dumpLocalPath))
    builder.resolved(dumpLocalPath)
    return builder.build()
  }

  override fun decorate(console: ConsoleView, configuration: RunConfigurationBase<*>, executor: Executor): ConsoleView {
    val baseConsole = super.decorate(console, configuration, executor)
    // If this lookup fails, or if wrapConsole returns null, the base console is returned.
    DefaultProfilerExecutorGroup.getInstance()
      ?.getRegisteredSettings(executor.id)
      ?.state as? AsyncProfilerConfigurationStateBase ?: return baseConsole
    return JavaProfilerConsoleWidgetManager.getInstance(configuration.project).wrapConsole(configuration, baseConsole) ?: baseConsole
  }

  override val profilerParametersKey: Key<AgentConfiguration> = PROFILER_AGENT_CONFIGURATION_KEY

  companion object {
    val PROFILER_AGENT_CONFIGURATION_KEY: Key<AgentConfiguration> = Key.create("async.profiler.agent.configuration")

    /**
     * For local runs, perf_event_paranoid must be 1 or lower, and a non-numeric value fails;
     * kptr_restrict must be exactly 0 after trimming.
     */
    val requiredKernelVariables =
      listOf(
        KernelVariable("perf_event_paranoid", "1") { it.trim().toIntOrNull()?.let { value -> value <= 1 } ?: false },
        KernelVariable("kptr_restrict", "0") { it.trim() == "0" }
      )
  }
}
