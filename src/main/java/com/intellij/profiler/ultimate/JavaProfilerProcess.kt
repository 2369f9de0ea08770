/*
 * Tracks a profiling session of a Java process. The communicator hooks the target's process
 * handle. When the target exits, the profiler process sets its state to ReadingData and then to
 * the result of reading the dump file named by the options. Each state change is stored in the
 * volatile state field at once, and registered listeners learn of it later on the Swing event
 * thread. The top-level helpers attach to a JVM and run diagnostic commands in it; attach failures
 * come back as a returned Throwable instead of being thrown.
 */
package com.intellij.profiler.ultimate

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.profiler.api.DumpRead
import com.intellij.profiler.api.ProfilerError
import com.intellij.profiler.api.ProfilerState
import com.intellij.profiler.api.ProfilerTargetProcess
import com.intellij.profiler.api.ReadingData
import com.intellij.profiler.api.Running
import com.intellij.profiler.api.configurations.ProfilerConfigurationState
import com.intellij.profiler.ultimate.jfr.readJfrDump
import com.sun.tools.attach.VirtualMachine
import java.io.File
import java.io.InputStream
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.SwingUtilities

/** Watches the profiled process until disposed: when the target exits by itself, [onTargetExit] actions run. */
open class ProfilerProcessCommunicator<out T : ProfilerTargetProcess>(val targetProcess: T) : Disposable {
  /**
   * Set by dispose. An exit callback that fires afterwards checks this flag and does nothing, so
   * earlier actions are skipped rather than unregistered.
   */
  @Volatile private var disposed = false

  fun onTargetExit(action: () -> Unit) {
    // If no process with this pid is alive, ProcessHandle.of is empty and the action is never
    // registered, so a target that already exited triggers nothing. The action runs on whichever
    // thread completes the onExit future, not on the UI thread.
    ProcessHandle.of(targetProcess.pid.toLong()).ifPresent { handle -> handle.onExit().thenRun { if (!disposed) action() } }
  }

  override fun dispose() {
    disposed = true
  }
}

/** A profiling of a Java process: its state, told to listeners in order on the UI thread. */
abstract class JavaProfilerProcess<out T : ProfilerTargetProcess>(
  val project: Project,
  val communicator: ProfilerProcessCommunicator<T>,
  private val options: JavaProfilerOptions
) {
  abstract val LOG: Logger
  abstract val helpId: String
  abstract val profilerConfiguration: ProfilerConfigurationState
  abstract val attachedTimestamp: Long

  /**
   * Starts as Running; it is written from the exit callback's thread and read from others, hence
   * volatile.
   */
  @Volatile var state: ProfilerState = Running
    private set
  /**
   * Copy-on-write, so a listener added while a notification loop runs on the UI thread does not
   * disturb that loop.
   */
  private val listeners = CopyOnWriteArrayList<(ProfilerState) -> Unit>()

  val targetProcess: T get() = communicator.targetProcess

  val dumpFileWhenTargetProcessFinished: File get() = options.resultSnapshot.dumpFile

  init {
    communicator.onTargetExit {
      LOG.info("target process ${targetProcess.pid} finished, reading $dumpFileWhenTargetProcessFinished")
      // Both changes run in this order on the exit thread: ReadingData is posted first, then the
      // dump is read synchronously and its result posted, so listeners see ReadingData before
      // DumpRead or ProfilerError.
      changeStateAndNotifyAsync(ReadingData)
      changeStateAndNotifyAsync(readPreparedDumpAndReportStatistics(dumpFileWhenTargetProcessFinished, EmptyProgressIndicator()))
    }
  }

  fun addStateListener(listener: (ProfilerState) -> Unit) {
    listeners += listener
  }

  fun stop(): Boolean = doStop(targetProcess.pid)

  protected abstract fun doStop(targetProcessId: Int): Boolean

  protected fun changeStateAndNotifyAsync(newState: ProfilerState) {
    // The field changes at once, but listeners are called later. Each call queues its own runnable
    // holding its own newState, so listeners get states in the order they were set, even after the
    // field has moved on.
    state = newState
    SwingUtilities.invokeLater { listeners.forEach { it(newState) } }
  }

  fun readPreparedDumpAndReportStatistics(dump: File, indicator: ProgressIndicator): ProfilerState {
    // The length is logged after reading, so a 2097152-byte dump read in 350 ms logs "(2097152
    // bytes) in 350 ms" followed by the state.
    val start = System.currentTimeMillis()
    val result = readPreparedDump(dump, indicator)
    LOG.info("read $dump (${dump.length()} bytes) in ${System.currentTimeMillis() - start} ms: $result")
    return result
  }

  /** The read dump, or the error that reading it gave. */
  open fun readPreparedDump(dump: File, indicator: ProgressIndicator): ProfilerState =
    try {
      DumpRead(readJfrDump(dump))
    }
    catch (e: Exception) {
      // Any Exception, including one from a missing or truncated file, becomes a ProfilerError
      // whose text carries the dump path and the message, or toString when the message is null.
      ProfilerError(profilerMessage("jfr.cant.read.dump", dump, e.message ?: e.toString()))
    }
}

/** Attaches to the JVM with [pid], runs [action] and detaches; returns what was thrown, or null. */
fun safeVMAttach(pid: Int, action: (VirtualMachine) -> Unit): Throwable? =
  try {
    // If attaching throws, the outer catch returns that Throwable and no detach is attempted,
    // since no vm exists.
    val vm = VirtualMachine.attach(pid.toString())
    try {
      action(vm)
      null
    }
    finally {
      // Runs even when the action throws; if detach throws too, its Throwable replaces the
      // action's and is the one returned.
      vm.detach()
    }
  }
  catch (e: Throwable) {
    // Errors are caught and returned as well, so null means the action and detach both completed.
    e
  }

/** Runs a diagnostic command in the JVM and returns its output; needs `--add-exports jdk.attach/sun.tools.attach=ALL-UNNAMED`. */
fun VirtualMachine.execJCmd(command: List<String>): String {
  // The method is found by reflection on the attached VM's runtime class, so a class without it
  // fails with NoSuchMethodException. The words are joined with single spaces: ["JFR.start",
  // "name=x"] becomes "JFR.start name=x".
  val output = javaClass.getMethod("executeJCmd", String::class.java).invoke(this, command.joinToString(" ")) as InputStream
  // The stream is read to its end and closed, and the bytes are decoded as UTF-8.
  return output.use { it.readBytes().decodeToString() }
}
