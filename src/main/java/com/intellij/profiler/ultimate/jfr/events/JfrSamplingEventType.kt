package com.intellij.profiler.ultimate.jfr.events

import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.model.CallTreeNode
import com.intellij.profiler.model.ThreadInfo

enum class JfrEventGroup(val groupName: String, val id: String) {
  CPU("CPU", "cpu"),
  MEMORY("Memory", "memory")
}

/** The samples of one group: per thread a call tree, and a timeline of the samples' times and leaf nodes. */
class JfrSamplingEventType(val group: JfrEventGroup) {
  val sampling = LinkedHashMap<ThreadInfo, CallTreeNode<BaseCallStackElement>>()
  val timelineRepository = LinkedHashMap<ThreadInfo, TimelineRepository>()

  /** Adds a sample whose stack is given root first. */
  fun addSample(thread: ThreadInfo, time: Long, stack: List<BaseCallStackElement>) {
    var node = sampling.getOrPut(thread) { CallTreeNode(null) }
    node.samples++
    for (element in stack) {
      node = node.child(element)
      node.samples++
    }
    timelineRepository.getOrPut(thread) { TimelineRepository(time) }.timestamps.add(time, node)
  }
}

/** A thread's sample times as int offsets from [pivot] (epoch ms), each with the sample's node. */
class TimelineRepository(val pivot: Long) {
  val timestamps = Timestamps()

  inner class Timestamps {
    private var offsets = IntArray(16)
    private val nodes = ArrayList<CallTreeNode<BaseCallStackElement>>()

    fun add(time: Long, node: CallTreeNode<BaseCallStackElement>) {
      if (nodes.size == offsets.size) offsets = offsets.copyOf(offsets.size * 2)
      offsets[nodes.size] = (time - pivot).toInt()
      nodes += node
    }

    /** Maps each offset and node on every iteration. */
    fun <R> lazyMap(function: IntObject2ObjectFunction<CallTreeNode<BaseCallStackElement>, R>): Iterable<R> =
      Iterable { nodes.indices.asSequence().map { function.apply(offsets[it], nodes[it]) }.iterator() }
  }
}
