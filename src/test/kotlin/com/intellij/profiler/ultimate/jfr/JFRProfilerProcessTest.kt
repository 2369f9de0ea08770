/*
 * Starts a child JVM that keeps two threads busy, attaches a JFR profiler process to it and checks
 * the states it reports. Each state is queued by a listener and polled with a 60 s timeout, so a
 * missing state fails an assertion instead of hanging. After a stop or the target's exit, the
 * expected order is ReadingData and then either DumpRead or ProfilerError. Two tests build
 * JFRProfilerProcess directly around a ProfilerProcessCommunicator: one for a recording never
 * started, one for an external build's error file. The child is killed after every test.
 */
package com.intellij.profiler.ultimate.jfr

import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.profiler.api.AttachableTargetProcess
import com.intellij.profiler.api.DumpRead
import com.intellij.profiler.api.ProfilerError
import com.intellij.profiler.api.ProfilerState
import com.intellij.profiler.api.ReadingData
import com.intellij.profiler.ultimate.ProfilerProcessCommunicator
import com.intellij.profiler.ultimate.async.StartedFromExternalSystemProcess
import com.intellij.profiler.ultimate.jfr.configuration.JFRConfigurationState
import com.intellij.profiler.ultimate.profilerMessage
import jdk.jfr.Recording
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Main class of the child JVM. Its two threads are not daemons and never end, so the process lives
 * until the test destroys it. "ready" is printed only after both threads are started.
 */
object Spinner {
  @JvmStatic
  fun main(args: Array<String>) {
    val spin = Runnable { while (true) System.nanoTime().toString().hashCode() }
    Thread(spin, "spinner-1").start()
    Thread(spin, "spinner-2").start()
    println("ready")
  }
}

class JFRProfilerProcessTest {
  private val project = Project("test")
  private val settings = JFRConfigurationState("JFR")
  private var child: Process? = null

  /**
   * Runs the same java binary with this test's class path. Reading the first line blocks until the
   * child prints "ready", so the spinners run before anyone attaches. pid() is a long and is
   * narrowed to Int.
   */
  private fun startChild(): Int {
    val java = File(System.getProperty("java.home"), "bin/java").path
    val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), Spinner::class.java.name).start()
    child = process
    assertEquals("ready", process.inputStream.bufferedReader().readLine())
    return process.pid().toInt()
  }

  private fun states(process: JFRProfilerProcess<*>) = LinkedBlockingQueue<ProfilerState>().also { process.addStateListener(it::add) }

  /**
   * Gives null after 60 s without a state, and the following assertion then fails.
   */
  private fun LinkedBlockingQueue<ProfilerState>.next() = poll(60, TimeUnit.SECONDS)

  private fun attach(pid: Int, recording: RecordingConfiguration = RecordingConfiguration.create("test")) =
    JFRProfilerProcess.attach(AttachableTargetProcess(pid), recording, settings, project).blockingGet(60_000)!!

  @AfterEach
  fun stopChild() {
    child?.destroyForcibly()
  }

  @Test
  fun `attach records a running JVM until stopped and reads the dump`() {
    val process = attach(startChild())
    val states = states(process)
    // Records for about 3 s before stopping, so both spinner threads collect CPU samples.
    Thread.sleep(3000)
    assertTrue(process.stop())
    assertEquals(ReadingData, states.next())
    val dump = (states.next() as DumpRead<*>).dump as JfrDump
    val cpu = dump.samplingTypes.first()
    assertTrue(cpu.sampling.values.sumOf { it.samples } > 0)
    assertTrue(cpu.sampling.keys.map { it.name }.containsAll(listOf("spinner-1", "spinner-2")), cpu.sampling.keys.toString())
    assertTrue(process.dumpFileWhenTargetProcessFinished.length() > 0)
  }

  @Test
  fun `attaching to a pid with no JVM fails the promise`() {
    // The child has already exited when its pid is taken, so the attach has no live JVM to reach.
    val gone = ProcessBuilder("true").start().apply { waitFor() }.pid().toInt()
    assertThrows<Throwable> { attach(gone) }
  }

  @Test
  fun `a stop that is not answered with Stopped recording is an error`() {
    val pid = startChild()
    // The recording was never started in the target, so stop gets no "Stopped recording" answer
    // and the test expects the jfr.cant.stop.profiler message.
    val process = JFRProfilerProcess(project, ProfilerProcessCommunicator(AttachableTargetProcess(pid)), settings, RecordingConfiguration.create("never-started"), 0)
    val states = states(process)
    process.stop()
    assertEquals(ReadingData, states.next())
    assertEquals(profilerMessage("jfr.cant.stop.profiler"), (states.next() as ProfilerError).message)
  }

  @Test
  fun `a target that exits while recording leaves its dump to read`() {
    val process = attach(startChild())
    val states = states(process)
    Thread.sleep(500)
    // destroy asks the child to terminate normally; the process is still expected to go through
    // ReadingData to a read dump.
    child!!.destroy()
    assertEquals(ReadingData, states.next())
    assertInstanceOf(DumpRead::class.java, states.next())
  }

  @Test
  fun `an external build's error file replaces the dump, an empty one is dropped`() {
    val recording = RecordingConfiguration.create("external")
    val dump = recording.resultSnapshot.dumpFile
    // Writes an empty but valid JFR recording to the dump path, so a dump can be read once the
    // error file is ignored.
    Recording().use { it.start(); it.stop(); it.dump(dump.toPath()) }
    val target = StartedFromExternalSystemProcess(startChild())
    val process = JFRProfilerProcess(project, ProfilerProcessCommunicator(target), settings, recording, 0)
    val errorFile = File(JFRProfilerProcess.errorMessageFileFromDumpFile(dump.absolutePath))
    errorFile.writeText("build failed")
    // A non-empty error file next to the dump replaces the dump with its text as an error, and is
    // deleted after reading.
    assertEquals("build failed", (process.readPreparedDump(dump, EmptyProgressIndicator()) as ProfilerError).message)
    assertFalse(errorFile.exists())
    errorFile.writeText("")
    // An empty error file is deleted as well, and the dump is read as usual.
    assertInstanceOf(DumpRead::class.java, process.readPreparedDump(dump, EmptyProgressIndicator()))
    assertFalse(errorFile.exists())
  }
}
