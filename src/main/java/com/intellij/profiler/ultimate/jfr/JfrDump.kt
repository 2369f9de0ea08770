package com.intellij.profiler.ultimate.jfr

import com.intellij.profiler.model.ThreadInfo
import com.intellij.profiler.ultimate.jfr.events.JfrEvent
import com.intellij.profiler.ultimate.jfr.events.JfrEventGroup
import com.intellij.profiler.ultimate.jfr.events.JfrSamplingEventType
import com.intellij.profiler.ultimate.jfr.jmc.StreamModel
import com.intellij.profiler.ultimate.jfr.ui.toCallStackElement
import org.openjdk.jmc.common.unit.UnitLookup
import org.openjdk.jmc.flightrecorder.JfrAttributes
import java.io.File

/** A read recording: all its events, and one sampling type per group that has samples. */
class JfrDump(val events: StreamModel, val samplingTypes: List<JfrSamplingEventType>)

/** Each sample adds its stack, root first, to its thread's call tree, and its time and leaf to the thread's timeline. */
fun readJfrDump(file: File): JfrDump {
  val events = StreamModel(file)
  val types = HashMap<JfrEventGroup, JfrSamplingEventType>()
  for (iterable in events.items) {
    val group = JfrEvent.fromIdentifier(iterable.type.identifier)?.group ?: continue
    if (!iterable.hasItems()) continue
    val stackAccessor = JfrAttributes.EVENT_STACKTRACE.getAccessor(iterable.type)
    val threadAccessor = JfrAttributes.EVENT_THREAD.getAccessor(iterable.type)
    val timeAccessor = JfrAttributes.START_TIME.getAccessor(iterable.type)
    val type = types.getOrPut(group) { JfrSamplingEventType(group) }
    for (item in iterable) {
      val thread = threadAccessor?.getMember(item)
      val frames = stackAccessor?.getMember(item)?.frames.orEmpty()
      type.addSample(
        ThreadInfo(thread?.threadName ?: "?", thread?.threadId ?: -1),
        timeAccessor.getMember(item).clampedLongValueIn(UnitLookup.EPOCH_MS),
        frames.asReversed().map { it.toCallStackElement() }
      )
    }
  }
  return JfrDump(events, JfrEventGroup.values().mapNotNull { types[it] })
}
