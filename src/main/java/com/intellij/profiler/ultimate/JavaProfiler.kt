package com.intellij.profiler.ultimate

import com.intellij.execution.RunConfigurationExtension
import com.intellij.execution.configurations.RunnerSettings
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Key
import com.intellij.profiler.SnapshotFile
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.api.CallStackElementRenderer
import com.intellij.profiler.api.configurations.ProfilerConfigurationState
import java.text.MessageFormat
import java.util.ResourceBundle

/** What a profiling of a Java process writes: its snapshot. */
interface JavaProfilerOptions {
  val resultSnapshot: SnapshotFile
}

private val bundle by lazy { ResourceBundle.getBundle("messages.JavaProfilerBundle") }

fun profilerMessage(key: String, vararg params: Any?): String = MessageFormat.format(bundle.getString(key), *params)

/** The runner settings of a run started with a profiler executor. */
class ProfilerRunnerSettings : RunnerSettings

/** Adds a profiler to Java run configurations and keeps its options on the configuration under [profilerParametersKey]. */
abstract class JavaProfilerConfigurationExtension<P : JavaProfilerOptions> : RunConfigurationExtension() {
  protected val LOG: Logger = Logger.getInstance(javaClass)

  abstract val profilerParametersKey: Key<P>

  companion object {
    val profilerConfigurationStateKey: Key<ProfilerConfigurationState> = Key.create("profiler.configuration.state")
  }
}

class JavaCallStackElementRenderer : CallStackElementRenderer {
  override fun render(element: BaseCallStackElement) = element.fullName()

  companion object {
    @JvmField val INSTANCE = JavaCallStackElementRenderer()
  }
}
