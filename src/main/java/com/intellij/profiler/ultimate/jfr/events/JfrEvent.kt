/*
 * Maps JFR event type identifier strings to four known events, each tagged with a CPU or memory
 * group.
 */
package com.intellij.profiler.ultimate.jfr.events

enum class JfrEvent(val identifier: String, val group: JfrEventGroup) {
  EXECUTION_SAMPLE("jdk.ExecutionSample", JfrEventGroup.CPU),
  ALLOC_INSIDE_TLAB("jdk.ObjectAllocationInNewTLAB", JfrEventGroup.MEMORY),
  ALLOC_OUTSIDE_TLAB("jdk.ObjectAllocationOutsideTLAB", JfrEventGroup.MEMORY),
  OBJECT_ALLOCATION_SAMPLE("jdk.ObjectAllocationSample", JfrEventGroup.MEMORY);

  companion object {
    /**
     * Scans all constants in order; a null or unrecognized identifier returns null instead of
     * throwing.
     */
    fun fromIdentifier(identifier: String?) = values().firstOrNull { it.identifier == identifier }
  }
}
