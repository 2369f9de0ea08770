/*
 * Drives the async profiler run configuration extension against stubbed IDE classes. The kernel
 * settings are faked by writing sysctl files to a temp folder named by the profiler.sysctl.dir
 * system property. Profiler settings are registered for a fresh executor id before
 * updateJavaParameters and decorate are called. An accepted run stores the agent under
 * PROFILER_AGENT_CONFIGURATION_KEY and adds one -agentpath VM option; a refused run throws and
 * adds nothing. decorate wraps the console only after updateJavaParameters has stored the agent.
 */
package com.intellij.profiler.ultimate.async

import com.intellij.execution.ExecutionException
import com.intellij.execution.Executor
import com.intellij.execution.configurations.JavaParameters
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.project.Project
import com.intellij.profiler.DefaultProfilerExecutorGroup
import com.intellij.profiler.linux.KernelVariablesChangeRequiredException
import com.intellij.profiler.ultimate.ProfilerRunnerSettings
import com.intellij.profiler.ultimate.async.AsyncProfilerConfigurationExtensionBase.Companion.PROFILER_AGENT_CONFIGURATION_KEY
import com.intellij.profiler.ultimate.async.configurations.AsyncProfilerConfigurationStateBase
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.File
import java.nio.file.Files
import javax.swing.JLabel
import javax.swing.JPanel

class AsyncProfilerExtensionTest {
  private val extension = AsyncProfilerConfigurationExtension()
  private val configuration = RunConfigurationBase<Any>(Project("test"), "app")
  private val params = JavaParameters("app.Main", ".")

  /**
   * Creates a new folder each call. The tests show "1" is accepted and "2" refused; kptr_restrict
   * is always 0 here.
   */
  private fun sysctl(perfEventParanoid: String) {
    val folder = Files.createTempDirectory("sysctl").toFile()
    File(folder, "perf_event_paranoid").writeText("$perfEventParanoid\n")
    File(folder, "kptr_restrict").writeText("0\n")
    // System properties are shared by the whole JVM, hence the clearing after each test.
    System.setProperty("profiler.sysctl.dir", folder.path)
  }

  /**
   * The nanoTime suffix gives each executor its own id in the process-wide settings group, so
   * registrations from different tests never overwrite each other. With null settings the executor
   * stays unregistered, which models a run without async profiler settings.
   */
  private fun executor(settings: AsyncProfilerConfigurationStateBase?): Executor {
    val executor = Executor("async-" + System.nanoTime())
    settings?.let { DefaultProfilerExecutorGroup.getInstance()!!.register(executor.id, it) }
    return executor
  }

  @AfterEach
  fun clear() {
    System.clearProperty("profiler.sysctl.dir")
  }

  @Test
  fun `a profiler run gets the agent with its dump file`() {
    sysctl("1")
    extension.updateJavaParameters(configuration, params, ProfilerRunnerSettings(), executor(AsyncProfilerConfigurationStateBase("Async")))
    val agent = configuration.getUserData(PROFILER_AGENT_CONFIGURATION_KEY)!!
    assertTrue(File(agent.agentPath).isFile, agent.agentPath)
    // The default state names no agent, so the agent path comes from the extension; the option
    // sets the cpu event, a 10 ms interval and the canonical path of the snapshot dump file.
    assertEquals(
      listOf("-agentpath:${agent.agentPath}=start,event=cpu,interval=10ms,file=${agent.resultSnapshot.dumpFile.canonicalPath}"),
      params.vmParametersList)
  }

  @Test
  fun `a missing agent or forbidding kernel variables refuse the run`() {
    sysctl("1")
    val missing = assertThrows<ExecutionException> {
      // An explicit agent path that is not a file is refused, and the message names the path.
      extension.updateJavaParameters(configuration, params, ProfilerRunnerSettings(), executor(AsyncProfilerConfigurationStateBase("Async", "/missing/agent.so")))
    }
    assertTrue("/missing/agent.so" in missing.message!!, missing.message)
    sysctl("2")
    val kernel = assertThrows<KernelVariablesChangeRequiredException> {
      extension.updateJavaParameters(configuration, params, ProfilerRunnerSettings(), executor(AsyncProfilerConfigurationStateBase("Async")))
    }
    // With perf_event_paranoid at 2 the run is refused and the message asks for 1. Neither refusal
    // leaves a VM option behind.
    assertTrue("perf_event_paranoid=1" in kernel.message!!, kernel.message)
    assertEquals(emptyList<String>(), params.vmParametersList)
  }

  @Test
  fun `runs without profiler runner settings or async settings are left alone`() {
    // Null runner settings and an executor without registered settings both return without
    // touching the parameters.
    extension.updateJavaParameters(configuration, params, null, executor(AsyncProfilerConfigurationStateBase("Async")))
    extension.updateJavaParameters(configuration, params, ProfilerRunnerSettings(), executor(null))
    assertEquals(emptyList<String>(), params.vmParametersList)
  }

  @Test
  fun `the console of a profiled run names the profiler`() {
    val console = object : ConsoleView {
      override val component = JPanel()
      override fun dispose() {}
    }
    val executor = executor(AsyncProfilerConfigurationStateBase("Async Profiler"))
    // Before updateJavaParameters has stored an agent, decorate returns the console unchanged.
    assertSame(console, extension.decorate(console, configuration, executor))
    sysctl("1")
    extension.updateJavaParameters(configuration, params, ProfilerRunnerSettings(), executor)
    val decorated = extension.decorate(console, configuration, executor)
    assertNotSame(console, decorated)
    // The wrapper's first child is a label built from the registered state's name.
    assertEquals("Profiling with Async Profiler", (decorated.component.getComponent(0) as JLabel).text)
    // Even with the agent stored on the configuration, an executor without registered settings
    // gets the original console.
    assertSame(console, extension.decorate(console, configuration, executor(null)))
  }
}
