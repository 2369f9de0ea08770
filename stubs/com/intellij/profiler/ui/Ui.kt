// Replacement for the profiler platform's result view: a tab of call trees per data set, and more tabs beside them.
package com.intellij.profiler.ui

import com.intellij.execution.ui.layout.impl.JBRunnerTabs
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.api.CallTreeBuildingData
import com.intellij.profiler.api.SamplingProfilerData
import com.intellij.profiler.model.CallTreeNode
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.tabs.TabInfo
import com.intellij.ui.treeStructure.Tree
import java.awt.BorderLayout
import javax.swing.JPanel
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel

interface TabNameWithId {
  val tabName: String
  val id: String
}

enum class CommonProfilerTabNameWithId(override val tabName: String, override val id: String) : TabNameWithId {
  TIMELINE("Timeline", "timeline")
}

class TabHolder(val tabInfo: TabInfo, val tabNameWithId: TabNameWithId)

class MainCallTreeDataComponent(project: Project, data: SamplingProfilerData, parent: Disposable) : JPanel(BorderLayout()) {
  private val tabs = JBRunnerTabs(project, parent)

  init {
    add(tabs)
    for (callTree in data.callTrees) {
      tabs.addTab(TabInfo(JBScrollPane(createTree(callTree))).setText(callTree.name))
    }
  }

  fun addTab(holder: TabHolder) {
    val info = holder.tabInfo
    tabs.addTab(if (info.title == null) info.setText(holder.tabNameWithId.tabName) else info)
  }

  /** Threads, then their frames as the renderer shows them, each with its sample count, most samples first. */
  private fun createTree(data: CallTreeBuildingData): Tree {
    fun node(text: String, callNode: CallTreeNode<BaseCallStackElement>): DefaultMutableTreeNode = DefaultMutableTreeNode("$text  ${callNode.samples}").apply {
      for (child in callNode.children.sortedByDescending { it.samples }) {
        add(node(data.renderer.render(child.element!!), child))
      }
    }
    val root = DefaultMutableTreeNode(data.name)
    for ((thread, callTree) in data.sampling.entries.sortedByDescending { it.value.samples }) {
      root.add(node(thread.name, callTree))
    }
    return Tree(DefaultTreeModel(root)).apply { isRootVisible = false; showsRootHandles = true }
  }
}
