/*
 * Describes one JFR recording: a sanitized, time-stamped name and the snapshot file the JVM writes
 * to, from which the JFR.start arguments are built. create makes both from a single timestamp.
 */
package com.intellij.profiler.ultimate.jfr

import com.intellij.profiler.SnapshotFile
import com.intellij.profiler.createSnapshotFile
import com.intellij.profiler.ultimate.JavaProfilerOptions
import java.text.SimpleDateFormat
import java.util.Date

class RecordingConfiguration private constructor(
  val name: String,
  override val resultSnapshot: SnapshotFile
) : JavaProfilerOptions {

  /**
   * With dumponexit=true, the JVM writes the recording to the given file when it exits, even
   * without JFR.stop.
   */
  fun startCommand(startSettings: String?): List<String> = listOf(
    "name=\"$name\"",
    "settings=\"$startSettings\"",
    "dumponexit=true",
    "filename=\"${resultSnapshot.dumpFile}\""
  )

  override fun toString(): String = "RecordingConfiguration(name='$name', resultSnapshot=$resultSnapshot)"

  companion object {
    private val format = SimpleDateFormat("yyyy-MM-dd-HHmmss")

    fun create(name: String, filename: String = name): RecordingConfiguration {
      // The name suffix and the snapshot file both use this one time value.
      val time = System.currentTimeMillis()
      val snapshotFile = createSnapshotFile(filename, time, "javaFlightRecorder", "jfr")
      return RecordingConfiguration(
        sanitizeName("$name ${format.format(Date(time))}"),
        snapshotFile
      )
    }

    /**
     * Every character other than a letter, digit or underscore becomes an underscore, so "My
     * App-1" becomes "My_App_1" and the name holds no spaces or quotes inside its quoted jcmd
     * argument.
     */
    private fun sanitizeName(name: String): String = name.map { if (!it.isLetterOrDigit() && it != '_') '_' else it }.joinToString("")
  }
}
