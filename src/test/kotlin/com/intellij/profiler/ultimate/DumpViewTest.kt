/*
 * Records a real JFR file once, reads it with readJfrDump and opens it in the view built by
 * createJFRDumpView, then walks the Swing component hierarchy to check the tabs, call trees, event
 * tables, row limit notice and CPU chart. The recording and the parsed dump are lazy companion
 * properties, so every test in a run shares one recording. The view is a lazy instance property,
 * so each test builds its own. chooseEventType must run before tables are inspected, because it
 * selects a tree node and only then collects the tables. The last three tests check pieces
 * directly: the thread comparator, frame conversion, and how JfrSamplingEventType builds call
 * trees and timeline offsets.
 */
package com.intellij.profiler.ultimate

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.model.CallTreeNode
import com.intellij.profiler.model.CantBeParsedCall
import com.intellij.profiler.model.NativeCall
import com.intellij.profiler.model.ThreadInfo
import com.intellij.profiler.ui.threadview.asUIThread
import com.intellij.profiler.ui.timeline.TimelinePanel
import com.intellij.profiler.ultimate.jfr.JFRMethodCall
import com.intellij.profiler.ultimate.jfr.readJfrDump
import com.intellij.profiler.ultimate.jfr.events.IntObject2ObjectFunction
import com.intellij.profiler.ultimate.jfr.events.JfrEventGroup
import com.intellij.profiler.ultimate.jfr.events.JfrSamplingEventType
import com.intellij.profiler.ultimate.jfr.ui.JFRTimelineEvent
import com.intellij.profiler.ultimate.jfr.ui.JfrStackFramesList
import com.intellij.profiler.ultimate.jfr.ui.createJFRDumpView
import com.intellij.profiler.ultimate.jfr.ui.eventsCountComparator
import com.intellij.profiler.ultimate.jfr.ui.toCallStackElement
import com.intellij.ui.charts.Coordinates
import com.intellij.ui.table.TableView
import jdk.jfr.Configuration
import jdk.jfr.Event
import jdk.jfr.Recording
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.openjdk.jmc.common.IMCFrame
import org.openjdk.jmc.common.item.IType
import java.awt.Component
import java.awt.Container
import java.io.File
import java.util.AbstractMap.SimpleEntry
import javax.swing.JLabel
import javax.swing.JTabbedPane
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreePath

class Marker(@JvmField val index: Int) : Event()

class DumpViewTest {
  companion object {
    /**
     * Each new array is written to this volatile field, so the loop's allocations have a visible
     * effect and show up in CPU and allocation samples.
     */
    @Volatile var sink: Any? = null

    /**
     * Spins until the wall clock reaches until and allocates a 64-int array on each pass; the tab
     * test expects this method in the CPU call tree.
     */
    fun busyWork(until: Long) {
      while (System.currentTimeMillis() < until) sink = IntArray(64)
    }

    /**
     * Uses the JDK's built-in "profile" settings and commits the markers. It keeps the thread busy
     * for 1.5 s so execution samples exist, then dumps to a temp file; use closes the recording.
     */
    val recording: File by lazy {
      File.createTempFile("view", ".jfr").also { file ->
        Recording(Configuration.getConfiguration("profile")).use {
          it.start()
          // That is one more than the 10,000 rows the limit test expects, so this type must
          // overflow the table.
          repeat(10_001) { i -> Marker(i).commit() }
          busyWork(System.currentTimeMillis() + 1500)
          it.stop()
          it.dump(file.toPath())
        }
      }
    }

    val dump by lazy { readJfrDump(recording) }
  }

  private val view by lazy { createJFRDumpView(Project("test"), object : Disposable { override fun dispose() {} }, dump.events, dump.samplingTypes) }

  /**
   * Lists c and then all its descendants depth-first; a component that is not a Container
   * contributes only itself.
   */
  private fun components(c: Component): List<Component> = listOf(c) + (c as? Container)?.components.orEmpty().flatMap { components(it) }

  private inline fun <reified T> all(c: Component): List<T> = components(c).filterIsInstance<T>()

  /**
   * single throws unless exactly one label in the whole view starts with this text, so the notice
   * must exist even while it is hidden.
   */
  private fun limitNotice() = all<JLabel>(view).single { it.text?.startsWith("Only the first") == true }

  /**
   * Reads the tree through its model rather than the visible rows, so collapsed nodes are
   * included, listed parent before children.
   */
  private fun treeText(tree: JTree): List<String> {
    fun walk(node: Any): List<String> = listOf(node.toString()) + (0 until tree.model.getChildCount(node)).flatMap { walk(tree.model.getChild(node, it)) }
    return walk(tree.model.root)
  }

  /**
   * The result is taken right after the selection is set, so the view must update its tables
   * synchronously. Callers destructure it as (events, properties), which relies on the events
   * table coming first in component order.
   */
  private fun chooseEventType(identifier: String): List<TableView<Any>> {
    val tree = all<JTree>(view).first { it.model.root.toString() == "Event Types" }
    // first throws NoSuchElementException when no node carries a type with this identifier.
    val node = (tree.model.root as DefaultMutableTreeNode).depthFirstEnumeration().asSequence()
      .first { ((it as DefaultMutableTreeNode).userObject as? IType<*>)?.identifier == identifier } as DefaultMutableTreeNode
    tree.selectionPath = TreePath(node.path)
    return all(view)
  }

  @Test
  fun `the dump view has call trees per group, a timeline and the events`() {
    val tabs = all<JTabbedPane>(view).first()
    assertEquals(listOf("CPU", "Memory", "Timeline", "Events"), (0 until tabs.tabCount).map { tabs.getTitleAt(it) })
    // busyWork is declared in the companion object, so on the JVM its frame belongs to the nested
    // DumpViewTest$Companion class.
    assertTrue(treeText(all<JTree>(tabs.getComponentAt(0)).single()).any { "DumpViewTest\$Companion.busyWork(long)" in it })
  }

  @Test
  fun `choosing a type lists its events with their attributes, and an event its fields and stack`() {
    val (events, properties) = chooseEventType("jdk.ExecutionSample")
    val columns = (0 until events.columnCount).map { events.getColumnName(it) }
    assertTrue("Start Time" in columns && "Thread State" in columns, columns.toString())
    // The event type and the stack are kept out of the table; the stack appears in
    // JfrStackFramesList once a row is selected.
    assertTrue("Event Type" !in columns && "Stack Trace" !in columns, columns.toString())
    assertTrue(events.rowCount > 10)
    // More than ten sampling rows but far fewer than 10,000, so the limit notice stays hidden.
    assertTrue(!limitNotice().isVisible)
    events.setRowSelectionInterval(0, 0)
    // Selecting row 0 fills the properties table, whose first row is expected to be the start
    // time.
    assertEquals("Start Time", properties.getValueAt(0, 0))
    assertTrue(all<JfrStackFramesList>(view).single().model.size > 0)
  }

  @Test
  fun `events past the limit are left out and told`() {
    val events = chooseEventType(Marker::class.java.name).first()
    // 10,001 markers were committed and only 10,000 rows are shown.
    assertEquals(10_000, events.rowCount)
    assertTrue(limitNotice().isVisible)
  }

  @Test
  fun `the cpu chart is labelled as a share of 0 to 1`() {
    val controller = all<TimelinePanel<*>>(view).single().chart.controller
    // The CPU series is a fraction, so 0.25 is labelled as 25%, and 1.5 lies above maxY and gets
    // no label.
    assertEquals(0.0 to 1.0, controller.minY to controller.maxY)
    assertEquals("CPU load: 25%", controller.labeler.createLabel(Coordinates.of(0L, 0.25)))
    assertNull(controller.labeler.createLabel(Coordinates.of(0L, 1.5)))
  }

  @Test
  fun `threads with more events compare greater`() {
    val node = CallTreeNode<BaseCallStackElement>(null)
    // Builds a thread entry with count identical events; the comparator orders the thread with 1
    // event before the one with 3.
    fun entry(name: String, count: Int) = SimpleEntry(ThreadInfo(name, 1).asUIThread(), List(count) { JFRTimelineEvent(0, node, JfrEventGroup.CPU) } as Iterable<JFRTimelineEvent>)
    assertTrue(eventsCountComparator.compare(entry("a", 1), entry("b", 3)) < 0)
  }

  @Test
  fun `frames become java, native or unreadable calls`() {
    // The descriptor (I)V is rendered as a parameter list, so the full name ends in run(int).
    val java = frame("run", descriptor = "(I)V").toCallStackElement()
    assertInstanceOf(JFRMethodCall::class.java, java)
    assertEquals("app.Main.run(int)", java.fullName())
    // A C++ frame with an os:: symbol becomes a native call, while a native frame whose text is
    // not a symbol becomes CantBeParsedCall.
    assertInstanceOf(NativeCall::class.java, frame("os::javaTimeNanos()", IMCFrame.Type.CPP).toCallStackElement())
    assertInstanceOf(CantBeParsedCall::class.java, frame("not a symbol", IMCFrame.Type.NATIVE).toCallStackElement())
  }

  @Test
  fun `samples build the thread's call tree and its timeline from the pivot`() {
    val type = JfrSamplingEventType(JfrEventGroup.CPU)
    val thread = ThreadInfo("main", 1)
    // read returns a nullable value; !! fails the test if any of these names is not accepted.
    val (a, b, c) = listOf("a", "b", "c").map { NativeCall.read(it)!! }
    // Both samples start at a, so the tree merges them: the root and a count 2, and b and c count
    // 1 each.
    type.addSample(thread, 1000, listOf(a, b))
    type.addSample(thread, 1015, listOf(a, c))
    val root = type.sampling.getValue(thread)
    assertEquals(2, root.samples)
    assertEquals(listOf(a to 2), root.children.map { it.element to it.samples })
    assertEquals(listOf(b to 1, c to 1), root.children.single().children.map { it.element to it.samples })
    val repository = type.timelineRepository.getValue(thread)
    // The first sample's time becomes the pivot, and timestamps are stored as offsets from it:
    // 1000 → 0 and 1015 → 15, each paired with its sample's leaf node (b, then c).
    assertEquals(1000, repository.pivot)
    val times = repository.timestamps.lazyMap(object : IntObject2ObjectFunction<CallTreeNode<BaseCallStackElement>, Pair<Int, Any?>> {
      override fun apply(offset: Int, node: CallTreeNode<BaseCallStackElement>) = offset to node.element
    })
    assertEquals(listOf(0 to b, 15 to c), times.toList())
  }
}
