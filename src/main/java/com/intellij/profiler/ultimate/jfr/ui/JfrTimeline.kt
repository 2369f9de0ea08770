/*
 * Supplies the JFR timeline view. JFRTimelineEvent ties a sample's time to its call tree node and
 * group, and JFRTimelineEventsModel keeps each group's colour and the set of hidden groups. The
 * thread model asks that model which events to draw, and the filter actions give one check box per
 * group that updates the set and repaints. A content provider describes the event under the mouse,
 * and top-level helpers order threads by event count and fix the CPU chart's Y range.
 */
package com.intellij.profiler.ultimate.jfr.ui

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.model.CallTreeNode
import com.intellij.profiler.model.ThreadInfo
import com.intellij.profiler.ui.threadview.UIVisibleThreadInfo
import com.intellij.profiler.ui.timeline.ChartController
import com.intellij.profiler.ui.timeline.ThreadTimelineModel
import com.intellij.profiler.ui.timeline.TimelineContentProvider
import com.intellij.profiler.ui.timeline.TimelineEvent
import com.intellij.profiler.ultimate.jfr.events.JfrEventGroup
import com.intellij.profiler.ultimate.profilerMessage
import java.awt.Color
import java.util.Date
import java.util.EnumSet
import javax.swing.BoxLayout
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JPanel

private val LOG = Logger.getInstance(JFRTimelineEvent::class.java)

internal fun warnNull(name: String) = LOG.warn("$name is null")

/**
 * "jdk.CPU-Load 1" gives "jdkCPULoad".
 */
internal val String.onlyLetters: String get() = filter { it.isLetter() }

/** Threads with fewer events come first. */
internal val eventsCountComparator: Comparator<Map.Entry<UIVisibleThreadInfo, Iterable<JFRTimelineEvent>>> = compareBy { it.value.count() }

/** The CPU load chart's scale is 0..1. */
internal val customize: ChartController.() -> Unit = {
  minY = 0.0
  maxY = 1.0
}

/**
 * describe passes time to Date, so it is read as epoch milliseconds.
 */
class JFRTimelineEvent(override val time: Long, val node: CallTreeNode<BaseCallStackElement>, val group: JfrEventGroup) : TimelineEvent

/** Each group's colour, and which groups the timeline shows. */
class JFRTimelineEventsModel {
  /**
   * Empty means every group is shown; a group is visible unless it is in this set.
   */
  private val hidden = EnumSet.noneOf(JfrEventGroup::class.java)

  fun getColor(group: JfrEventGroup): Color = when (group) {
    JfrEventGroup.CPU -> Color(0x3C9A5F)
    JfrEventGroup.MEMORY -> Color(0xD9822B)
  }

  fun isShown(group: JfrEventGroup) = group !in hidden

  fun setShown(group: JfrEventGroup, shown: Boolean) {
    // Because this is a set, showing or hiding a group twice has the same effect as doing it once.
    if (shown) hidden -= group else hidden += group
  }
}

class JFRThreadTimelineModel(
  private val model: JFRTimelineEventsModel,
  override val threads: Map<UIVisibleThreadInfo, Iterable<JFRTimelineEvent>>,
  override val chartController: ChartController
) : ThreadTimelineModel<JFRTimelineEvent> {
  /**
   * Visibility is checked per event when drawing, so toggling a group needs only a repaint, not a
   * new model.
   */
  override fun isVisible(event: JFRTimelineEvent) = model.isShown(event.group)
}

/** The group, time and top frame of the event under the mouse. */
class JFRTimelineEventUIContentProvider(project: Project) : TimelineContentProvider<JFRTimelineEvent> {
  override fun describe(event: JFRTimelineEvent) =
    profilerMessage("jfr.ui.timeline.event", event.group.groupName, Date(event.time), event.node.element?.fullName())
}

/** A check box per group that has events, showing or hiding its marks. */
class JFREventTimelineFilterActions(
  private val eventsModel: JFRTimelineEventsModel,
  private val timeline: JComponent,
  thread2events: Map<ThreadInfo, Iterable<JFRTimelineEvent>>
) {
  val component: JComponent = JPanel().apply {
    layout = BoxLayout(this, BoxLayout.Y_AXIS)
    // Walks every event of every thread once to find the groups present; the check boxes then
    // follow enum order, CPU before MEMORY, whatever order the events come in.
    val groups = thread2events.values.asSequence().flatten().map { it.group }.toSet()
    for (group in JfrEventGroup.values().filter { it in groups }) {
      // Each box starts checked from the model, so a group that is already hidden starts
      // unchecked.
      add(JCheckBox(group.groupName, eventsModel.isShown(group)).apply {
        foreground = eventsModel.getColor(group)
        addActionListener {
          eventsModel.setShown(group, isSelected)
          // The model does not notify the timeline, so it is repainted here to apply the change.
          timeline.repaint()
        }
      })
    }
  }
}
