package com.intellij.profiler.ultimate.async.configurations

import com.intellij.execution.Platform
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.profiler.api.configurations.ProfilerConfigurationState
import java.io.File

/** The async profiler agent's options, e.g. "start,event=cpu,interval=10ms,file=/tmp/a.jfr". */
class AgentOptions(private val options: List<String>) {
  /** Ends with the dump file's path. */
  fun startAgent(dumpFile: File): String = (listOf("start") + options + "file=${dumpFile.canonicalPath}").joinToString(",")

  override fun toString() = options.joinToString(",")
}

/** Async profiler settings; the agent is the one in the async-profiler jar for this OS and CPU, unless [agentPath] names one. */
open class AsyncProfilerConfigurationStateBase(
  name: String,
  private val agentPath: String? = null,
  private val options: List<String> = listOf("event=cpu", "interval=10ms")
) : ProfilerConfigurationState(name) {
  /** A null platform means this machine. */
  open fun getNativeAgentPath(platform: Platform?): String {
    if (agentPath != null) return agentPath
    val osName = System.getProperty("os.name")
    val folder = when {
      platform == Platform.WINDOWS || osName.startsWith("Windows") -> "windows"
      osName.startsWith("Mac") -> "macos"
      System.getProperty("os.arch") in setOf("aarch64", "arm64") -> "linux-arm64"
      else -> "linux-x64"
    }
    val agent = File(System.getProperty("java.io.tmpdir"), "async-profiler-agent/$folder/libasyncProfiler.so")
    javaClass.getResourceAsStream("/$folder/libasyncProfiler.so")?.use { input ->
      agent.parentFile.mkdirs()
      val part = File.createTempFile("agent", ".part", agent.parentFile)
      part.outputStream().use { input.copyTo(it) }
      part.renameTo(agent)
    }
    return agent.path
  }

  open fun agentOptions(platform: Platform) = AgentOptions(options)
}

object AsyncProfilerStarter {
  /** The async profiler agent runs on Linux and macOS. */
  fun canRun(configuration: RunConfigurationBase<*>): Boolean = System.getProperty("os.name").let { it.startsWith("Linux") || it.startsWith("Mac") }
}
