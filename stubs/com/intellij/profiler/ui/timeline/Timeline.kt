// Replacement for the profiler platform's timeline: a chart over time and a row of coloured event marks per thread.
package com.intellij.profiler.ui.timeline

import com.intellij.openapi.project.Project
import com.intellij.profiler.ui.threadview.UIVisibleThreadInfo
import com.intellij.ui.charts.Coordinates
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTree
import javax.swing.ToolTipManager
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreeCellRenderer
import kotlin.math.abs

interface TimelineEvent {
  /** Epoch milliseconds. */
  val time: Long
}

interface ThreadTimelineModel<E : TimelineEvent> {
  val threads: Map<UIVisibleThreadInfo, Iterable<E>>
  val chartController: ChartController
  fun isVisible(event: E): Boolean
}

fun interface TimelineContentProvider<E> {
  fun describe(event: E): String
}

interface TimelineChartLabeler {
  val showPinpointToNearestCoordinate: Boolean
  fun createLabel(coordinates: Coordinates<Long, Double>): String?
}

/** The chart's data; [minY] and [maxY], when set by customize, fix the scale, else the data sets it. */
class ChartController(val data: Iterable<Coordinates<Long, Double>>, customize: ChartController.() -> Unit, val labeler: TimelineChartLabeler) {
  var minY: Double? = null
  var maxY: Double? = null

  init {
    customize()
  }
}

class TimelineCellRenderer<E : TimelineEvent>(val nameWidth: Int, private val color: (E) -> Color) {
  fun paint(g: Graphics, thread: UIVisibleThreadInfo, events: Iterable<E>, visible: (E) -> Boolean, range: LongRange, width: Int, height: Int) {
    g.color = Color.DARK_GRAY
    g.drawString(thread.threadInfo.name, 2, height - 5)
    for (event in events) {
      if (!visible(event) || event.time !in range) continue
      g.color = color(event)
      g.fillRect(xOf(event.time, range, width), 3, 2, height - 6)
    }
  }

  fun xOf(time: Long, range: LongRange, width: Int) =
    nameWidth + ((time - range.first).toDouble() / maxOf(1, range.last - range.first) * (width - nameWidth - 2)).toInt()
}

class TimelinePanel<E : TimelineEvent>(
  private val timelineModel: ThreadTimelineModel<E>,
  private val contentProvider: TimelineContentProvider<E>,
  project: Project
) : JPanel(BorderLayout()) {
  private var renderer = TimelineCellRenderer<E>(150) { Color.GRAY }
  private val fullRange: LongRange = (timelineModel.chartController.data.map { it.x } + timelineModel.threads.values.flatMap { events -> events.map { it.time } })
    .let { times -> if (times.isEmpty()) 0L..1L else times.min()..times.max() }
  private var range = fullRange
  private val tree: JTree = object : JTree(DefaultMutableTreeNode("Threads").apply { timelineModel.threads.keys.forEach { add(DefaultMutableTreeNode(it)) } }) {
    override fun getToolTipText(e: MouseEvent): String? {
      val path = getPathForLocation(e.x, e.y) ?: return null
      val thread = (path.lastPathComponent as DefaultMutableTreeNode).userObject as? UIVisibleThreadInfo ?: return null
      val x = e.x - getPathBounds(path)!!.x
      return (timelineModel.threads[thread] ?: emptyList()).filter { timelineModel.isVisible(it) && it.time in range }
        .minByOrNull { abs(renderer.xOf(it.time, range, rowWidth()) - x) }
        ?.takeIf { abs(renderer.xOf(it.time, range, rowWidth()) - x) <= 3 }
        ?.let { contentProvider.describe(it) }
    }
  }
  val chart = Chart()

  init {
    tree.isLargeModel = true
    tree.rowHeight = 20
    tree.cellRenderer = TreeCellRenderer { _, value, _, _, _, _, _ -> Row((value as DefaultMutableTreeNode).userObject) }
    ToolTipManager.sharedInstance().registerComponent(tree)
    add(chart, BorderLayout.NORTH)
    add(JScrollPane(tree))
  }

  fun setTimelineRenderer(timelineRenderer: TimelineCellRenderer<E>) {
    renderer = timelineRenderer
    repaint()
  }

  fun setRootVisible(visible: Boolean) {
    tree.isRootVisible = visible
  }

  fun setRootHandlesVisible(visible: Boolean) {
    tree.showsRootHandles = visible
  }

  private fun rowWidth() = maxOf(400, tree.visibleRect.width - 24)

  private inner class Row(private val value: Any?) : JComponent() {
    init {
      preferredSize = Dimension(rowWidth(), 20)
    }

    override fun paintComponent(g: Graphics) {
      val thread = value as? UIVisibleThreadInfo ?: return g.drawString(value.toString(), 2, height - 5)
      renderer.paint(g, thread, (timelineModel.threads[thread] ?: emptyList()), timelineModel::isVisible, range, width, height)
    }
  }

  /** The chart of the controller's data; with sliders enabled, a drag over it zooms the rows to that time, a double click resets. */
  inner class Chart : JComponent() {
    val controller = timelineModel.chartController
    private var slidersEnabled = false
    private var dragStart: Int? = null

    init {
      preferredSize = Dimension(400, 90)
      ToolTipManager.sharedInstance().registerComponent(this)
      val mouse = object : MouseAdapter() {
        override fun mousePressed(e: MouseEvent) {
          dragStart = e.x.takeIf { slidersEnabled }
        }

        override fun mouseReleased(e: MouseEvent) {
          val start = dragStart ?: return
          dragStart = null
          if (abs(e.x - start) > 3) setRange(timeAt(minOf(start, e.x))..timeAt(maxOf(start, e.x)))
        }

        override fun mouseClicked(e: MouseEvent) {
          if (slidersEnabled && e.clickCount == 2) setRange(fullRange)
        }
      }
      addMouseListener(mouse)
    }

    fun setSlidersEnabled(enabled: Boolean) {
      slidersEnabled = enabled
    }

    private fun setRange(newRange: LongRange) {
      range = newRange
      this@TimelinePanel.repaint()
    }

    private fun timeAt(x: Int) = range.first + ((x - renderer.nameWidth).toDouble() / maxOf(1, width - renderer.nameWidth - 2) * (range.last - range.first)).toLong()

    private fun points() = controller.data.filter { it.x in range }

    override fun getToolTipText(e: MouseEvent): String? {
      if (!controller.labeler.showPinpointToNearestCoordinate) return null
      val time = timeAt(e.x)
      return points().minByOrNull { abs(it.x - time) }?.let { controller.labeler.createLabel(it) }
    }

    override fun paintComponent(g: Graphics) {
      val points = points()
      val minY = controller.minY ?: points.minOfOrNull { it.y } ?: 0.0
      val maxY = controller.maxY ?: points.maxOfOrNull { it.y } ?: 1.0
      fun y(value: Double) = height - 4 - ((value - minY) / maxOf(1e-9, maxY - minY) * (height - 8)).toInt()
      g.color = Color.LIGHT_GRAY
      g.drawRect(renderer.nameWidth, 2, width - renderer.nameWidth - 3, height - 5)
      g.color = Color.DARK_GRAY
      controller.labeler.createLabel(Coordinates.of(range.first, maxY))?.let { g.drawString(it, 2, 14) }
      controller.labeler.createLabel(Coordinates.of(range.first, minY))?.let { g.drawString(it, 2, height - 4) }
      g.color = Color(0x3C78D8)
      points.zipWithNext { a, b -> g.drawLine(renderer.xOf(a.x, range, width), y(a.y), renderer.xOf(b.x, range, width), y(b.y)) }
    }
  }
}
