// Replacement for the profiler platform: snapshot files, its message bundle and the executors' registered settings.
package com.intellij.profiler

import com.intellij.profiler.api.configurations.ProfilerConfigurationState
import java.io.File
import java.text.MessageFormat
import java.util.ResourceBundle
import java.util.concurrent.ConcurrentHashMap

class SnapshotFile(val dumpFile: File) {
  override fun toString() = dumpFile.path
}

/** A new file in the snapshots folder (system property `profiler.snapshots.dir`, else the temp folder). */
fun createSnapshotFile(name: String, time: Long, profilerId: String, extension: String): SnapshotFile {
  val folder = File(System.getProperty("profiler.snapshots.dir") ?: System.getProperty("java.io.tmpdir"))
  folder.mkdirs()
  val safeName = name.replace(Regex("[^\\w.-]"), "_")
  return SnapshotFile(File(folder, "${safeName}_${profilerId}_$time.$extension"))
}

private val bundle by lazy { ResourceBundle.getBundle("messages.CommonProfilerBundle") }

fun commonProfilerMessage(key: String, vararg params: Any?): String = MessageFormat.format(bundle.getString(key), *params)

class DefaultProfilerExecutorGroup private constructor() {
  class RegisteredSettings(val state: ProfilerConfigurationState)

  private val settings = ConcurrentHashMap<String, RegisteredSettings>()

  /** The host registers the settings of each profiler executor. */
  fun register(executorId: String, state: ProfilerConfigurationState) {
    settings[executorId] = RegisteredSettings(state)
  }

  fun getRegisteredSettings(executorId: String): RegisteredSettings? = settings[executorId]

  companion object {
    private val instance = DefaultProfilerExecutorGroup()

    @JvmStatic fun getInstance(): DefaultProfilerExecutorGroup? = instance
  }
}
