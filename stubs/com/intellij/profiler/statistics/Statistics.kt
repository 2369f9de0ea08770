// Replacement for the profiler platform's usage statistics: not rebuilt, these listeners record nothing.
package com.intellij.profiler.statistics

import com.intellij.openapi.project.Project
import com.intellij.profiler.ui.TabNameWithId
import java.beans.PropertyChangeEvent
import java.beans.PropertyChangeListener
import javax.swing.event.TreeExpansionEvent
import javax.swing.event.TreeExpansionListener

class FusAwareSpeedSearchListener(project: Project, tab: TabNameWithId) : PropertyChangeListener {
  override fun propertyChange(event: PropertyChangeEvent) {}
}

class FusAwareTreeExpansionListener(project: Project, tab: TabNameWithId) : TreeExpansionListener {
  override fun treeExpanded(event: TreeExpansionEvent) {}
  override fun treeCollapsed(event: TreeExpansionEvent) {}
}
