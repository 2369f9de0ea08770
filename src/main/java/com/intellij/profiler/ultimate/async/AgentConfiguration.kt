/*
 * Holds the native agent path and agent options chosen for one profiled run, and the snapshot file
 * the agent writes its results to.
 */
package com.intellij.profiler.ultimate.async

import com.intellij.profiler.SnapshotFile
import com.intellij.profiler.createSnapshotFile
import com.intellij.profiler.ultimate.JavaProfilerOptions
import com.intellij.profiler.ultimate.async.configurations.AgentOptions

internal class AgentConfiguration(
  val agentPath: String,
  val options: AgentOptions,
  name: String
) : JavaProfilerOptions {
  /**
   * The snapshot name includes the time of construction in milliseconds, so each new instance gets
   * its own timestamped file.
   */
  override val resultSnapshot: SnapshotFile = createSnapshotFile(name, System.currentTimeMillis(), "asyncprofiler", "jfr")

  override fun toString(): String {
    return "AgentConfiguration(agentPath='$agentPath', options=$options, resultSnapshot=$resultSnapshot)"
  }
}
