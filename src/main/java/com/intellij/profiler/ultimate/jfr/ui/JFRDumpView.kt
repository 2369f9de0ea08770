/*
 * Assembles the viewer for a JFR recording. It starts from a call-tree component built from the
 * sampling event types, then adds a CPU timeline tab and an events-browser tab to it. In the
 * browser, choosing an event type in the tree fills the events table. Choosing a row in that table
 * fills the properties and stack-trace panes. The timeline joins each thread's sample timestamps
 * across all sampling types, plots JVM user CPU load from CPU_LOAD events, and groups threads
 * whose names match letter for letter. Small helpers turn JMC frames into call-stack elements and
 * JMC attributes into table columns and item filters.
 */
package com.intellij.profiler.ultimate.jfr.ui

import com.intellij.execution.ui.layout.impl.JBRunnerTabs
import com.intellij.ide.CommonActionsManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionToolbarPosition
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.api.CallTreeBuildingData
import com.intellij.profiler.api.MultipleCallTreesProfilerData
import com.intellij.profiler.api.SamplingProfilerData
import com.intellij.profiler.model.CallTreeNode
import com.intellij.profiler.model.CantBeParsedCall
import com.intellij.profiler.model.NativeCall
import com.intellij.profiler.model.ThreadInfo
import com.intellij.profiler.statistics.FusAwareSpeedSearchListener
import com.intellij.profiler.statistics.FusAwareTreeExpansionListener
import com.intellij.profiler.ui.CommonProfilerTabNameWithId
import com.intellij.profiler.ui.MainCallTreeDataComponent
import com.intellij.profiler.ui.TabHolder
import com.intellij.profiler.ui.threadview.ThreadInfoRenderer
import com.intellij.profiler.ui.threadview.ThreadList
import com.intellij.profiler.ui.threadview.UIVisibleThreadInfo
import com.intellij.profiler.ui.threadview.asUIThread
import com.intellij.profiler.ui.timeline.ChartController
import com.intellij.profiler.ui.timeline.TimelineChartLabeler
import com.intellij.profiler.ui.timeline.TimelinePanel
import com.intellij.profiler.ultimate.JavaCallStackElementRenderer
import com.intellij.profiler.ultimate.profilerMessage
import com.intellij.profiler.ultimate.jfr.JFRMethodCall
import com.intellij.profiler.ultimate.jfr.events.IntObject2ObjectFunction
import com.intellij.profiler.ultimate.jfr.events.JfrSamplingEventType
import com.intellij.profiler.ultimate.jfr.jmc.StreamModel
import com.intellij.profiler.ultimate.model.BaseJavaMethodCall
import com.intellij.ui.OnePixelSplitter
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.TreeSpeedSearch
import com.intellij.ui.charts.Coordinates
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.table.TableView
import com.intellij.ui.tabs.TabInfo
import com.intellij.ui.treeStructure.Tree
import com.intellij.util.ui.JBUI
import java.text.NumberFormat
import java.util.TreeMap
import javax.swing.JComponent
import javax.swing.ListSelectionModel
import javax.swing.tree.TreeSelectionModel
import org.openjdk.jmc.common.IMCFrame
import org.openjdk.jmc.common.item.IAttribute
import org.openjdk.jmc.common.item.IItem
import org.openjdk.jmc.common.item.IItemFilter
import org.openjdk.jmc.common.item.IType
import org.openjdk.jmc.common.item.ItemFilters
import org.openjdk.jmc.common.unit.UnitLookup
import org.openjdk.jmc.common.util.TypeHandling
import org.openjdk.jmc.flightrecorder.JfrAttributes
import org.openjdk.jmc.flightrecorder.jdk.JdkAttributes
import org.openjdk.jmc.flightrecorder.jdk.JdkFilters

/**
 * Returns the call-tree component itself, with two extra tabs added. The timeline tab is added
 * before the events tab, so tab order follows call order. The parent Disposable is passed to both
 * the call tree and the details tab container.
 */
fun createJFRDumpView(
  project: Project,
  parent: Disposable,
  allEvents: StreamModel,
  samplingEventTypes: List<JfrSamplingEventType>
): JComponent {
  val callTreePanel = MainCallTreeDataComponent(project, createProfilerData(samplingEventTypes), parent)

  val eventTypesTreeModel = EventTypesTreeModel(allEvents.typeTree)

  val fieldColumn = FieldColumnInfo(profilerMessage("jfr.ui.column.field"))
  val valueColumn = ValueColumnInfo(profilerMessage("jfr.ui.column.value"))
  val eventProperties = TableView<Any>()
  val eventStackTrace = JfrStackFramesList(project, JFREventsTabNameWithId)

  // Single selection means the row-selection listener fills the properties and stack-trace panes
  // from one event. Column sizing measures at most 100 rows, however many events a type has.
  val eventsListPanel = TableView<Any>().also {
    it.setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
    it.setMaxItemsForSizeCalculation(100)
    EventsListPanelListener(it, it)
    it.selectionModel.addListSelectionListener(EventsSelectionListener(it, eventProperties, fieldColumn, valueColumn, eventStackTrace))
  }
  // The tree's selection listener and the events table's scroll-pane wrapper share this one
  // instance.
  val eventTypesCountExceededLimitComponent = EventsCountExceededLimitComponent()

  val eventTypesTree = Tree(eventTypesTreeModel).also {
    // Speed search gets each node's text through EventTypeConvertor, and its changes are reported
    // with the events tab id.
    TreeSpeedSearch(it, EventTypeConvertor, true).apply {
      addChangeListener(FusAwareSpeedSearchListener(project, JFREventsTabNameWithId))
    }
    it.cellRenderer = EventTypeCellRenderer()
    it.selectionModel.selectionMode = TreeSelectionModel.SINGLE_TREE_SELECTION
    // Selecting an event type is what loads rows into eventsListPanel. Until then, the table stays
    // empty.
    it.addTreeSelectionListener(EventTypesSelectionListener(
        it, project,
        eventTypesTreeModel, allEvents, eventsListPanel, eventTypesCountExceededLimitComponent
    ))
    it.addTreeExpansionListener(FusAwareTreeExpansionListener(project, JFREventsTabNameWithId))
  }

  val eventInfoPanel = JBRunnerTabs(project, parent).apply {
    addTab(TabInfo(JBScrollPane(eventProperties)).setText(profilerMessage("jfr.ui.tab.properties")))
    addTab(TabInfo(JBScrollPane(eventStackTrace)).setText(profilerMessage("jfr.ui.tab.stack.trace")))
  }

  // Stacks its two parts vertically, giving the events table 90% of the height and the properties
  // and stack-trace tabs the rest.
  val rightComponent = OnePixelSplitter(true, 0.9f).apply {
    firstComponent = eventTypesCountExceededLimitComponent.wrap(JBScrollPane(eventsListPanel))
    secondComponent = eventInfoPanel
  }

  val commonActionsManager = CommonActionsManager.getInstance()
  val treeExpander = EventTypesTreeExpander(eventTypesTree, eventTypesTree)
  // The expand-all and collapse-all actions both act on the event-types tree through the same
  // expander.
  val actionGroup = DefaultActionGroup(
      commonActionsManager.createExpandAllAction(treeExpander, eventTypesTree),
      commonActionsManager.createCollapseAllAction(treeExpander, eventTypesTree)
  )
  val mainPanel = JfrEventsPanel(false, 0.2f).apply {
    // The tree is wrapped with its expand and collapse toolbar on top, with no panel border.
    firstComponent = ToolbarDecorator.createDecorator(eventTypesTree)
        .setActionGroup(actionGroup)
        .setToolbarPosition(ActionToolbarPosition.TOP)
        .setPanelBorder(JBUI.Borders.empty())
        .createPanel()
    secondComponent = rightComponent
  }

  val timeline = createCPUTimelineTab(allEvents, samplingEventTypes, project)
  callTreePanel.addTab(TabHolder(timeline, CommonProfilerTabNameWithId.TIMELINE))

  callTreePanel.addTab(TabHolder(TabInfo(mainPanel), JFREventsTabNameWithId))

  return callTreePanel
}

/**
 * Interpreted, JIT-compiled and inlined frames become JFRMethodCall. Their signature comes from
 * the formal descriptor, or is null when the frame has none. Any other frame type falls through to
 * the native-call parser below.
 */
internal fun IMCFrame.toCallStackElement(): BaseCallStackElement {
  when (this.type) {
    IMCFrame.Type.JIT_COMPILED,
    IMCFrame.Type.INTERPRETED,
    IMCFrame.Type.INLINED -> {
      val method = this.method
      return JFRMethodCall(
          this,
          method.formalDescriptor?.let { BaseJavaMethodCall.signatureFromDescriptor(it) }
      )
    }
    else -> {}
  }
  // If NativeCall.read returns null, the raw method name is kept in CantBeParsedCall, so every
  // frame still yields an element.
  return NativeCall.read(method.methodName) ?: CantBeParsedCall(method.methodName)
}

/**
 * Builds one call-tree entry per sampling type, in list order. Each entry takes its name and id
 * from the type's group and uses the shared Java renderer.
 */
fun createProfilerData(samplingEventTypes: List<JfrSamplingEventType>): SamplingProfilerData =
    MultipleCallTreesProfilerData(samplingEventTypes.map {
      CallTreeBuildingData(
          it.group.groupName,
          JavaCallStackElementRenderer.INSTANCE,
          it.sampling,
          it.group.id
      )
    })

private fun createCPUTimelineTab(
  events: StreamModel,
  samplingEventTypes: List<JfrSamplingEventType>,
  project: Project
): TabInfo {
  val model = JFRTimelineEventsModel()
  // For each thread, collects one lazily mapped sequence per sampling type in which that thread
  // has samples. Threads keep first-seen order here.
  val unmerged = LinkedHashMap<ThreadInfo, MutableList<Iterable<JFRTimelineEvent>>>()
  // Sorted by ThreadList.comparator. Threads that this comparator treats as equal share one entry.
  val thread2events: MutableMap<ThreadInfo, Iterable<JFRTimelineEvent>> = TreeMap(ThreadList.comparator)
  for (type in samplingEventTypes) {
    for ((thread, timelineRepository) in type.timelineRepository) {
      unmerged.computeIfAbsent(thread) { ArrayList() }
          .add(timelineRepository.timestamps
              .lazyMap(object : IntObject2ObjectFunction<CallTreeNode<BaseCallStackElement>, JFRTimelineEvent> {
                override fun apply(offset: Int, node: CallTreeNode<BaseCallStackElement>): JFRTimelineEvent {
                  // Repository timestamps are int offsets from a pivot. For example, pivot 1000
                  // and offset 25 give time 1025. The event carries the type's group, which later
                  // picks its colour.
                  return JFRTimelineEvent(offset + timelineRepository.pivot, node, type.group)
                }
              }))
    }
  }
  for ((key, value) in unmerged) {
    // Joins the per-type sequences one after another without sorting, so a thread's events from
    // the first type come before those from the second. Mapping still happens lazily on iteration.
    thread2events[key] = value.asSequence().flatten().asIterable()
  }

  val cpuUserLoad = ArrayList<Coordinates<Long, Double>>()
  val cpuSystemLoad = ArrayList<Coordinates<Long, Double>>()
  // Looks up accessors per item type. If a type lacks any of the three attributes, a warning is
  // logged and all items of that type are skipped.
  for (cpuLoadEvents in events.items.apply(JdkFilters.CPU_LOAD)) {
    val timestampAccessor = JfrAttributes.START_TIME.getAccessor(cpuLoadEvents.type)
    val userCpuAccessor = JdkAttributes.JVM_USER.getAccessor(cpuLoadEvents.type)
    val systemCpuAccessor = JdkAttributes.JVM_SYSTEM.getAccessor(cpuLoadEvents.type)
    if (timestampAccessor == null) {
      warnNull("timestampAccessor")
      continue
    }
    if (userCpuAccessor == null) {
      warnNull("userCpuAccessor")
      continue
    }
    if (systemCpuAccessor == null) {
      warnNull("systemCpuAccessor")
      continue
    }
    for (event in cpuLoadEvents) {
      // Start time is converted to epoch milliseconds, clamped to the long range. Loads are read
      // as unity fractions, so 37.5% is stored as 0.375. The user and system points share the same
      // x value.
      val timestamp = timestampAccessor.getMember(event).clampedLongValueIn(UnitLookup.EPOCH_MS)
      cpuUserLoad.add(Coordinates.of(timestamp, userCpuAccessor.getMember(event).doubleValueIn(UnitLookup.PERCENT_UNITY)))
      cpuSystemLoad.add(Coordinates.of(timestamp, systemCpuAccessor.getMember(event).doubleValueIn(UnitLookup.PERCENT_UNITY)))
    }
  }

  val threadsWithEvents = LinkedHashMap<UIVisibleThreadInfo, Iterable<JFRTimelineEvent>>(thread2events.size)
  for ((thread, value) in thread2events) {
    threadsWithEvents[thread.asUIThread()] = value
  }
  // Must run after the conversion to UI threads, because grouping and ordering work on
  // UIVisibleThreadInfo keys.
  val uiThread2events = reorder(threadsWithEvents)

  // Only the user CPU series is given to the chart controller.
  val timelineModel = JFRThreadTimelineModel(model, uiThread2events, createCpuUserLoadChartController(cpuUserLoad))
  val timelinePanel = TimelinePanel(
      timelineModel,
      JFRTimelineEventUIContentProvider(project),
      project
  ).apply {
    setTimelineRenderer(
        ThreadInfoRenderer(uiThread2events.keys)
            .timelineCellRenderer { model.getColor(it.group) }
    )
    setRootVisible(false)
    setRootHandlesVisible(false)
    chart.setSlidersEnabled(true)
  }

  // The filter actions get the ordered ThreadInfo map, not the regrouped UI map.
  return TabInfo(timelinePanel).setSideComponent(JFREventTimelineFilterActions(model, timelinePanel, thread2events).component)
}

// Threads whose names differ only in non-letter characters are kept together;
// the groups are ordered by their top thread according to the events count comparator.
private fun reorder(map: Map<UIVisibleThreadInfo, Iterable<JFRTimelineEvent>>): Map<UIVisibleThreadInfo, Iterable<JFRTimelineEvent>> {
  val comparator = eventsCountComparator
  // Groups entries by the letters-only thread name, so "worker-1" and "worker-2" fall into one
  // group and keep their original relative order. Each group is keyed by its maximum thread under
  // the comparator, which cannot fail because groups are never empty. The groups are then sorted
  // by those keys.
  val topThread2SimilarThreads = map
      .entries
      .groupBy { it.key.threadInfo.name.onlyLetters }
      .values
      .associateBy { values -> values.maxWith(comparator) }
      .entries
      .sortedWith(Comparator { e1, e2 -> comparator.compare(e1.key, e2.key) })
  // The LinkedHashMap keeps the group order, and within each group the original order.
  return LinkedHashMap<UIVisibleThreadInfo, Iterable<JFRTimelineEvent>>().apply {
    for ((_, threadsAndEvents) in topThread2SimilarThreads) {
      for ((thread, events) in threadsAndEvents) {
        put(thread, events)
      }
    }
  }
}


/**
 * The column header is the attribute's own name.
 */
internal fun createColumnInfo(attribute: IAttribute<*>): AttributeColumnInfo = AttributeColumnInfo(attribute, attribute.name)

private fun createCpuUserLoadChartController(cpuUserLoad: Iterable<Coordinates<Long, Double>>): ChartController =
    ChartController(cpuUserLoad, customize,
        object : TimelineChartLabeler {
          override val showPinpointToNearestCoordinate = true

          override fun createLabel(coordinates: Coordinates<Long, Double>): String? {
            // Only values from 0 to 1 get a label. For example, 0.375 is formatted by the locale
            // percent format (for example, "38%" in English). Any value outside that range returns
            // null, so no label is shown.
            if (coordinates.y >= 0 && coordinates.y <= 1) {
              return profilerMessage("jfr.ui.timeline.cpu.load.label",
                  NumberFormat.getPercentInstance().format(coordinates.y))
            }
            return null
          }
        })

@NlsSafe
internal fun getTypeHandlingValueString(value: Any?): String =
  TypeHandling.getValueString(value) ?: "null" // NON-NLS

internal fun Collection<IAttribute<*>>.filterMetaAttributes(): List<IAttribute<*>> {
  // Removes only the event-type and stack-trace attributes and keeps every other attribute in its
  // original order.
  return filter { it != JfrAttributes.EVENT_TYPE && it != JfrAttributes.EVENT_STACKTRACE }
}

/**
 * Matches items of any listed type by identifier. Duplicate identifiers collapse in the set.
 */
internal fun getFilter(eventTypes: List<IType<IItem>>): IItemFilter = ItemFilters.type(eventTypes.map { it.identifier }.toSet())
