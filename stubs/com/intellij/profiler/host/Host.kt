// The host example: plays the host IDE's part (run a Java program with the profiler, attach to a JVM, open a dump).
package com.intellij.profiler.host

import com.intellij.execution.Executor
import com.intellij.execution.configurations.JavaParameters
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.profiler.DefaultProfilerExecutorGroup
import com.intellij.profiler.api.AttachableTargetProcess
import com.intellij.profiler.api.DumpRead
import com.intellij.profiler.api.ProfilerError
import com.intellij.profiler.api.ProfilerState
import com.intellij.profiler.api.ReadingData
import com.intellij.profiler.ultimate.ProfilerRunnerSettings
import com.intellij.profiler.ultimate.async.AsyncProfilerConfigurationExtension
import com.intellij.profiler.ultimate.async.AsyncProfilerConfigurationExtensionBase.Companion.PROFILER_AGENT_CONFIGURATION_KEY
import com.intellij.profiler.ultimate.async.configurations.AsyncProfilerConfigurationStateBase
import com.intellij.profiler.ultimate.jfr.JFRProfilerProcess
import com.intellij.profiler.ultimate.jfr.JfrDump
import com.intellij.profiler.ultimate.jfr.RecordingConfiguration
import com.intellij.profiler.ultimate.jfr.configuration.JFRConfigurationState
import com.intellij.profiler.ultimate.jfr.readJfrDump
import com.intellij.profiler.ultimate.jfr.ui.createJFRDumpView
import com.intellij.profiler.ultimate.profilerMessage
import java.awt.GraphicsEnvironment
import java.io.File
import java.util.concurrent.CompletableFuture
import javax.swing.JFrame
import javax.swing.SwingUtilities
import kotlin.system.exitProcess

private val project = Project("host")

fun main(args: Array<String>) {
  try {
    when (args.getOrNull(0)) {
      "run" -> run(args[1], args[2])
      "attach" -> attach(args[1].toInt(), args[2].toLong())
      "open" -> open(File(args[1]))
      else -> fail("usage: run <main class> <classpath> | attach <pid> <seconds> | open <file.jfr>")
    }
  }
  catch (e: Exception) {
    fail(e.message ?: e.toString())
  }
}

private fun fail(message: String): Nothing {
  System.err.println(message)
  exitProcess(1)
}

private fun run(mainClass: String, classPath: String) {
  val executor = Executor("AsyncProfiler")
  val settings = AsyncProfilerConfigurationStateBase("Async Profiler", System.getProperty("profiler.agent.path"))
  DefaultProfilerExecutorGroup.getInstance()!!.register(executor.id, settings)
  val configuration = RunConfigurationBase<Any>(project, mainClass)
  val params = JavaParameters(mainClass, classPath)
  AsyncProfilerConfigurationExtension().updateJavaParameters(configuration, params, ProfilerRunnerSettings(), executor)
  println("VM parameters: ${params.vmParametersList.joinToString(" ")}")
  val java = File(System.getProperty("java.home"), "bin/java").path
  // The program is started straight from this JVM's java binary with only the VM parameters,
  // classpath and main class, not through the IDE's program runners and process handlers.
  val exitCode = ProcessBuilder(listOf(java) + params.vmParametersList + listOf("-cp", params.classPath, params.mainClass)).inheritIO().start().waitFor()
  println("$mainClass exited with $exitCode")
  open(configuration.getUserData(PROFILER_AGENT_CONFIGURATION_KEY)!!.resultSnapshot.dumpFile)
}

private fun attach(pid: Int, seconds: Long) {
  val recording = RecordingConfiguration.create("attach-$pid")
  val process = JFRProfilerProcess.attach(AttachableTargetProcess(pid), recording, JFRConfigurationState("Java Flight Recorder"), project)
    .blockingGet(60_000)!!
  println("recording to ${recording.resultSnapshot.dumpFile}")
  Thread.sleep(seconds * 1000)
  val finished = CompletableFuture<ProfilerState>()
  process.addStateListener {
    println("state: ${it.javaClass.simpleName}")
    if (it !is ReadingData) finished.complete(it)
  }
  process.stop()
  when (val state = finished.get()) {
    is DumpRead<*> -> show(recording.resultSnapshot.dumpFile, state.dump as JfrDump)
    is ProfilerError -> fail(state.message)
  }
}

private fun open(file: File) {
  val dump = try {
    readJfrDump(file)
  }
  catch (e: Exception) {
    fail(profilerMessage("jfr.cant.read.dump", file, e.message ?: e.toString()))
  }
  show(file, dump)
}

private fun show(file: File, dump: JfrDump) {
  for (type in dump.samplingTypes) {
    val threads = type.sampling.entries.sortedByDescending { it.value.samples }
    println("${type.group.groupName}: ${threads.sumOf { it.value.samples }} samples in ${threads.size} threads: ${threads.joinToString { it.key.name }}")
  }
  if (GraphicsEnvironment.isHeadless()) fail("The window needs a display; under Xvfb set DISPLAY")
  SwingUtilities.invokeLater {
    JFrame(file.name).apply {
      // This parent frees nothing and is never disposed, unlike in the IDE, where disposing a
      // view's parent also disposes everything registered under it.
      val parent = object : Disposable {
        override fun dispose() {}
      }
      contentPane = createJFRDumpView(project, parent, dump.events, dump.samplingTypes)
      defaultCloseOperation = JFrame.EXIT_ON_CLOSE
      setSize(1200, 800)
      isVisible = true
    }
  }
}
