// Replacement for the profiler platform's thread view: visible threads, their order and their timeline rows.
package com.intellij.profiler.ui.threadview

import com.intellij.profiler.model.ThreadInfo
import com.intellij.profiler.ui.timeline.TimelineCellRenderer
import com.intellij.profiler.ui.timeline.TimelineEvent
import java.awt.Color
import javax.swing.JLabel

data class UIVisibleThreadInfo(val threadInfo: ThreadInfo) {
  override fun toString() = threadInfo.name
}

fun ThreadInfo.asUIThread() = UIVisibleThreadInfo(this)

object ThreadList {
  /** By name, then by id, so distinct threads stay distinct. */
  val comparator: Comparator<ThreadInfo> = compareBy<ThreadInfo> { it.name }.thenBy { it.id }
}

class ThreadInfoRenderer(threads: Collection<UIVisibleThreadInfo>) {
  private val nameWidth = JLabel().let { label -> threads.maxOfOrNull { label.getFontMetrics(label.font).stringWidth(it.threadInfo.name) } ?: 0 } + 12

  fun <E : TimelineEvent> timelineCellRenderer(color: (E) -> Color) = TimelineCellRenderer(nameWidth, color)
}
