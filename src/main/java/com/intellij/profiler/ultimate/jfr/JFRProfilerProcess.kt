/*
 * Controls a Java Flight Recorder recording in a target JVM by attaching to it and sending jcmd
 * diagnostic commands. The companion's attach queues a background AttachTask that sends JFR.start
 * with the recording's name, settings and dump path, and completes a promise with a new process
 * object only when the reply reports a started recording. Later, doStop attaches again on a pooled
 * thread, disposes the communicator, moves the state to ReadingData, sends JFR.stop for the same
 * recording name and turns the dump into the next state. For processes started from an external
 * system, readPreparedDump lets an error file beside the dump take the place of reading it.
 */
package com.intellij.profiler.ultimate.jfr

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.PerformInBackgroundOption
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.profiler.api.AttachableTargetProcess
import com.intellij.profiler.api.ProfilerError
import com.intellij.profiler.api.ProfilerState
import com.intellij.profiler.api.ProfilerTargetProcess
import com.intellij.profiler.api.ReadingData
import com.intellij.profiler.api.configurations.ProfilerConfigurationState
import com.intellij.profiler.commonProfilerMessage
import com.intellij.profiler.ultimate.JavaProfilerProcess
import com.intellij.profiler.ultimate.ProfilerProcessCommunicator
import com.intellij.profiler.ultimate.async.StartedFromExternalSystemProcess
import com.intellij.profiler.ultimate.execJCmd
import com.intellij.profiler.ultimate.jfr.configuration.JFRConfigurationState
import com.intellij.profiler.ultimate.profilerMessage
import com.intellij.profiler.ultimate.safeVMAttach
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import java.io.File

class JFRProfilerProcess<out TargetProcess : ProfilerTargetProcess>(
  project: Project,
  communicator: ProfilerProcessCommunicator<TargetProcess>,
  override val profilerConfiguration: ProfilerConfigurationState,
  private val recordingConfiguration: RecordingConfiguration,
  override val attachedTimestamp: Long
) : JavaProfilerProcess<TargetProcess>(project, communicator, recordingConfiguration) {
  /**
   * Points at the companion's logger, so instance code and AttachTask log under the same class.
   */
  override val LOG: Logger = logger
  override val helpId: String = "procedures.profiler"

  /**
   * Returns true at once; the real stop runs later, and its outcome reaches listeners only through
   * changeStateAndNotifyAsync, as the read dump state or a ProfilerError.
   */
  override fun doStop(targetProcessId: Int): Boolean {
    ApplicationManager.getApplication().executeOnPooledThread {
      // The indicator passed below is a fresh EmptyProgressIndicator that no other code holds, so
      // these checkCanceled calls do not interrupt this run.
      val stopProfiler = { indicator: ProgressIndicator ->
        val attachError = safeVMAttach(targetProcessId) { vm ->
          indicator.checkCanceled()

          // Runs only after the VM attach has succeeded, and before the stop command is sent.
          Disposer.dispose(communicator)

          // Listeners see ReadingData while JFR.stop and the dump read are still in progress.
          changeStateAndNotifyAsync(ReadingData)

          val dumpFile = recordingConfiguration.resultSnapshot.dumpFile

          // The name comes from the same recordingConfiguration as at JFR.start and is quoted the
          // same way as in startCommand, so jcmd addresses that recording.
          val command = listOf(CMD_STOP, "name=\"${recordingConfiguration.name}\"")
          LOG.info("stop profiler command: $command")

          val stop = vm.execJCmd(command)
          indicator.checkCanceled()

          // Success is detected only by this substring in the jcmd output; any other reply throws
          // from error() inside the lambda given to safeVMAttach.
          if (stop.contains(STOPPED_MESSAGE)) {
            LOG.info("doStop, targetPid: $targetProcessId, dumpFile: ${dumpFile.absolutePath}")
            // The dump path is the one passed as filename in the JFR.start arguments.
            changeStateAndNotifyAsync(readPreparedDumpAndReportStatistics(dumpFile, indicator))
          } else {
            error(profilerMessage("jfr.unexpected.response", CMD_STOP, stop))
          }
        }

        if (attachError != null) {
          // Any attach error is logged and reported to listeners as a generic ProfilerError.
          LOG.error(attachError)
          changeStateAndNotifyAsync(ProfilerError(profilerMessage("jfr.cant.stop.profiler")))
        }
      }
      stopProfiler(EmptyProgressIndicator())
    }
    return true
  }

  override fun readPreparedDump(dump: File, indicator: ProgressIndicator): ProfilerState {
    // For processes started from an external system, a non-empty error file next to the finished
    // dump replaces reading the dump with a ProfilerError; an empty one is deleted and the dump read.
    if (targetProcess is StartedFromExternalSystemProcess) {
      // The error file path comes from dumpFileWhenTargetProcessFinished rather than from the dump
      // parameter; for example, "/tmp/a.jfr" gives "/tmp/a.jfr.gradle_error".
      val dumpFile = dumpFileWhenTargetProcessFinished.absolutePath
      val errorMessageFile = File(errorMessageFileFromDumpFile(dumpFile))
      if (errorMessageFile.exists()) {
        try {
          val message = errorMessageFile.readText()
          if (message.isNotEmpty()) {
            return ProfilerError(message)
          }
        }
        catch (_: Exception) {
          return super.readPreparedDump(dump, indicator)
        }
        finally {
          // The file is deleted on every path out of the try, including when a ProfilerError is
          // returned, so a later read does not see the old message.
          errorMessageFile.delete()
        }
      }
    }
    return super.readPreparedDump(dump, indicator)
  }

  /** Starts a recording in the target JVM; the promise gets the process, or the error. */
  private class AttachTask(
    private val targetProcess: AttachableTargetProcess,
    private val result: AsyncPromise<JFRProfilerProcess<AttachableTargetProcess>>,
    private val targetProject: Project,
    private val settings: JFRConfigurationState,
    private val recordingConfiguration: RecordingConfiguration,
    project: Project,
    title: String,
    canBeCancelled: Boolean,
    option: PerformInBackgroundOption
  ) : Task.Backgroundable(project, title, canBeCancelled, option) {
    /**
     * Runs on the background thread of the queued task.
     */
    override fun run(indicator: ProgressIndicator) {
      val attachError = safeVMAttach(targetProcess.pid) { vm ->
        val command = listOf(CMD_START) + recordingConfiguration.startCommand(settings.settings)
        logger.info("start profiler command: $command")
        val start = vm.execJCmd(command)
        when {
          // The current time at this point becomes the process's attachedTimestamp.
          start.contains(STARTED_MESSAGE) -> result.setResult(JFRProfilerProcess(
            targetProject, ProfilerProcessCommunicator(targetProcess), settings, recordingConfiguration, System.currentTimeMillis()))
          // This is the reply a JVM gives when commercial features must be unlocked first; the
          // error message carries the licence link.
          start.contains(UNLOCK_COMMERCIAL_MESSAGE) -> error(profilerMessage("jfr.commercial.features", JFR_LICENSE_URL))
          else -> error(profilerMessage("jfr.unexpected.response", CMD_START, start))
        }
      }
      if (attachError != null) {
        // Rejects the promise, so callers of attach see why the recording did not start.
        result.setError(attachError)
      }
    }
  }

  companion object {
    private const val CMD_HELP = "help"

    private const val CMD_START = "JFR.start"
    private const val CMD_STOP = "JFR.stop"
    private const val CMD_CHECK = "JFR.check"
    private const val CMD_CONFIGURE = "JFR.configure"
    private const val UNLOCK_COMMERCIAL_MESSAGE = "Use VM.unlock_commercial_features to enable."
    private const val STARTED_MESSAGE = "Started recording"
    private const val STOPPED_MESSAGE = "Stopped recording"

    private const val JFR_LICENSE_URL = "http://www.oracle.com/technetwork/java/javase/terms/products/index.html"

    private val logger = Logger.getInstance(JFRProfilerProcess::class.java)

    /**
     * Returns the promise at once; AttachTask completes it later on a background thread. The same
     * project serves as both the target project and the task's project.
     */
    fun attach(
      targetProcess: AttachableTargetProcess,
      recordingConfiguration: RecordingConfiguration,
      settings: JFRConfigurationState,
      project: Project
    ): Promise<JFRProfilerProcess<AttachableTargetProcess>> {
      val result = AsyncPromise<JFRProfilerProcess<AttachableTargetProcess>>()
      AttachTask(
        targetProcess,
        result,
        project,
        settings,
        recordingConfiguration,
        project,
        commonProfilerMessage("attach.task.title"),
        true,
        PerformInBackgroundOption.DEAF
      ).queue()

      return result
    }

    /**
     * Appends ".gradle_error" to the dump path; readPreparedDump looks for this file.
     */
    fun errorMessageFileFromDumpFile(dumpFile: String): String {
      return "$dumpFile.gradle_error"
    }
  }
}
