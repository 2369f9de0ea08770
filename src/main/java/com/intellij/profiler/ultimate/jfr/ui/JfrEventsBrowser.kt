/*
 * Supplies the parts of the JFR events tab. The type tree shows StreamModel.typeTree; selecting a
 * node fills the events table through EventTypesSelectionListener, up to EVENTS_LIMIT rows, with a
 * notice when there are more. Selecting a row fills the field/value table and the frame list
 * through EventsSelectionListener. Cells are strings read through attribute accessors, and
 * property rows are pairs of strings.
 */
package com.intellij.profiler.ultimate.jfr.ui

import com.intellij.ide.TreeExpander
import com.intellij.openapi.project.Project
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.ui.TabNameWithId
import com.intellij.profiler.ultimate.jfr.jmc.StreamModel
import com.intellij.profiler.ultimate.profilerMessage
import com.intellij.ui.OnePixelSplitter
import com.intellij.ui.table.TableView
import com.intellij.util.ui.ColumnInfo
import com.intellij.util.ui.ListTableModel
import org.openjdk.jmc.common.item.IAttribute
import org.openjdk.jmc.common.item.IItem
import org.openjdk.jmc.common.item.IType
import org.openjdk.jmc.common.item.ItemToolkit
import org.openjdk.jmc.flightrecorder.JfrAttributes
import java.awt.BorderLayout
import java.awt.Component
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JTree
import javax.swing.event.ListSelectionEvent
import javax.swing.event.ListSelectionListener
import javax.swing.event.TreeSelectionEvent
import javax.swing.event.TreeSelectionListener
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeCellRenderer
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreePath

object JFREventsTabNameWithId : TabNameWithId {
  /**
   * The title is read from the message bundle when the object is first used.
   */
  override val tabName = profilerMessage("jfr.ui.tab.events")
  override val id = "jfr.events"
}

/** The event types folded by category, as [StreamModel.typeTree] holds them. */
class EventTypesTreeModel(root: DefaultMutableTreeNode) : DefaultTreeModel(root)

/** A category's name, or an event type's name. */
object EventTypeConvertor : (TreePath) -> String? {
  override fun invoke(path: TreePath) = text(path.lastPathComponent)

  /**
   * A node that is not a DefaultMutableTreeNode, or that has a null user object, gives null; an
   * event type shows its name and a category folder its string.
   */
  fun text(node: Any?): String? = when (val value = (node as? DefaultMutableTreeNode)?.userObject) {
    is IType<*> -> value.name
    else -> value?.toString()
  }
}

class EventTypeCellRenderer : DefaultTreeCellRenderer() {
  /**
   * Hands the default renderer the text instead of the node, so it draws the name rather than the
   * node's toString.
   */
  override fun getTreeCellRendererComponent(tree: JTree, value: Any?, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean): Component =
    super.getTreeCellRendererComponent(tree, EventTypeConvertor.text(value), selected, expanded, leaf, row, hasFocus)
}

class EventTypesTreeExpander(private val tree: JTree, component: JComponent) : TreeExpander {
  override fun expandAll() {
    // The row count is read again on each pass because expanding a row inserts its children below
    // it, so the loop also reaches nested folders.
    var row = 0
    while (row < tree.rowCount) tree.expandRow(row++)
  }

  override fun collapseAll() {
    // Goes bottom-up so that collapsing a row does not shift the rows still to visit; when the
    // root is visible, row 0 is left expanded.
    for (row in tree.rowCount - 1 downTo (if (tree.isRootVisible) 1 else 0)) tree.collapseRow(row)
  }
}

class JfrEventsPanel(vertical: Boolean, proportion: Float) : OnePixelSplitter(vertical, proportion)

/** The frames of the chosen event's stack, top frame first. */
class JfrStackFramesList(project: Project, tab: TabNameWithId) : JList<BaseCallStackElement>() {
  fun setFrames(frames: List<BaseCallStackElement>) = setListData(frames.toTypedArray())
}

/** A notice above the events list, shown when more events were chosen than it lists. */
class EventsCountExceededLimitComponent {
  /**
   * Hidden until update finds more events than are shown.
   */
  val notice = JLabel().apply { isVisible = false }

  fun wrap(component: JComponent): JComponent = JPanel(BorderLayout()).apply {
    add(notice, BorderLayout.NORTH)
    add(component)
  }

  fun update(shown: Int, total: Long) {
    notice.text = profilerMessage("jfr.ui.events.limit.exceeded", shown, total)
    // With 10000 shown of 25000 the notice appears; with 300 of 300 it is hidden.
    notice.isVisible = total > shown
  }
}

class AttributeColumnInfo(private val attribute: IAttribute<*>, name: String) : ColumnInfo<Any, String>(name) {
  /**
   * The accessor is looked up on each item's own type. A type without this attribute gives a null
   * accessor, so null is what gets formatted.
   */
  override fun valueOf(item: Any) = getTypeHandlingValueString(attribute.getAccessor(ItemToolkit.getItemType(item as IItem))?.getMember(item))
}

class FieldColumnInfo(name: String) : ColumnInfo<Any, String>(name) {
  /**
   * Property rows are the (name, value) pairs built in EventsSelectionListener; any other item
   * fails the cast.
   */
  override fun valueOf(item: Any) = (item as Pair<*, *>).first as String
}

class ValueColumnInfo(name: String) : ColumnInfo<Any, String>(name) {
  override fun valueOf(item: Any) = (item as Pair<*, *>).second as String
}

/** Fills the events table with the events of the chosen type, or of all types below a chosen category. */
class EventTypesSelectionListener(
  private val tree: JTree,
  project: Project,
  model: EventTypesTreeModel,
  private val allEvents: StreamModel,
  private val eventsList: TableView<Any>,
  private val limitComponent: EventsCountExceededLimitComponent
) : TreeSelectionListener {
  override fun valueChanged(e: TreeSelectionEvent) {
    // An empty selection, or a node that is not a DefaultMutableTreeNode, leaves the table as it
    // was.
    val node = tree.lastSelectedPathComponent as? DefaultMutableTreeNode ?: return
    @Suppress("UNCHECKED_CAST")
    val types = node.depthFirstEnumeration().asSequence().mapNotNull { (it as DefaultMutableTreeNode).userObject as? IType<IItem> }.toList()
    val events = allEvents.items.apply(getFilter(types))
    // Only the first EVENTS_LIMIT events across all types enter the table, while the notice gets
    // the full total summed from each iterable's item count.
    val shown = events.asSequence().flatten().take(EVENTS_LIMIT).toList<Any>()
    limitComponent.update(shown.size, events.sumOf { it.itemCount })
    // Columns are the union of the types' attributes, each listed once and without meta
    // attributes, in the order the types were collected.
    val columns = types.flatMap { it.attributes }.distinct().filterMetaAttributes().map { createColumnInfo(it) }
    eventsList.setModelAndUpdateColumns(ListTableModel(columns.toTypedArray(), shown))
  }

  companion object {
    const val EVENTS_LIMIT = 10_000
  }
}

/** Sizes the events table's columns again when the list is resized. */
class EventsListPanelListener(private val table: TableView<*>, component: JComponent) : ComponentAdapter() {
  init {
    // Registers itself here, so constructing the listener is enough to hook it up.
    component.addComponentListener(this)
  }

  override fun componentResized(e: ComponentEvent) = table.updateColumnSizes()
}

/** Shows the chosen event's fields and values, and its stack trace. */
class EventsSelectionListener(
  private val eventsList: TableView<Any>,
  private val properties: TableView<Any>,
  private val fieldColumn: FieldColumnInfo,
  private val valueColumn: ValueColumnInfo,
  private val stackTrace: JfrStackFramesList
) : ListSelectionListener {
  override fun valueChanged(e: ListSelectionEvent) {
    // Skips the intermediate events sent while the selection is still changing.
    if (e.valueIsAdjusting) return
    val item = eventsList.selectedObject as? IItem
    val type = item?.let { ItemToolkit.getItemType(it) }
    // With no selected event, type is null and the table is emptied. item!! holds because rows are
    // built only when type, which comes from item, is non-null.
    val rows = type?.attributes.orEmpty().filterMetaAttributes().map { it.name to createColumnInfo(it).valueOf(item!!) }
    properties.setModelAndUpdateColumns(ListTableModel(arrayOf(fieldColumn, valueColumn), rows))
    // No selection, or an event type without a stack trace attribute, gives an empty frame list.
    val frames = type?.let { JfrAttributes.EVENT_STACKTRACE.getAccessor(it)?.getMember(item) }?.frames.orEmpty()
    stackTrace.setFrames(frames.map { it.toCallStackElement() })
  }
}
