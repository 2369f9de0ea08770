// Replacement for the profiler platform's API: target processes, profiler states and the call tree data.
package com.intellij.profiler.api

import com.intellij.profiler.model.CallTreeNode
import com.intellij.profiler.model.ThreadInfo

interface ProfilerTargetProcess {
  val pid: Int
}

open class AttachableTargetProcess(override val pid: Int) : ProfilerTargetProcess

interface ProfilerState

object Running : ProfilerState

object ReadingData : ProfilerState

class ProfilerError(val message: String) : ProfilerState {
  override fun toString() = message
}

/** The state that holds a read dump. */
class DumpRead<out D>(val dump: D) : ProfilerState

/** Elements are equal when they are of one class and have one full name. */
abstract class BaseCallStackElement {
  abstract fun fullName(): String

  override fun equals(other: Any?) = other is BaseCallStackElement && other.javaClass == javaClass && other.fullName() == fullName()
  override fun hashCode() = fullName().hashCode()
  override fun toString() = fullName()
}

interface CallStackElementRenderer {
  fun render(element: BaseCallStackElement): String
}

class CallTreeBuildingData(
  val name: String,
  val renderer: CallStackElementRenderer,
  val sampling: Map<ThreadInfo, CallTreeNode<BaseCallStackElement>>,
  val id: String
)

interface SamplingProfilerData {
  val callTrees: List<CallTreeBuildingData>
}

class MultipleCallTreesProfilerData(override val callTrees: List<CallTreeBuildingData>) : SamplingProfilerData
