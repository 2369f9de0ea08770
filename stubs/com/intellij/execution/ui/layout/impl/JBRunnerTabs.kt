// Stand-in for the host IDE's runner tabs, over JTabbedPane.
package com.intellij.execution.ui.layout.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.ui.tabs.TabInfo
import java.awt.BorderLayout
import javax.swing.JPanel
import javax.swing.JTabbedPane

/**
 * A JTabbedPane here that ignores project and parent, unlike the platform's tabs.
 */
class JBRunnerTabs(project: Project, parent: Disposable) : JTabbedPane() {
  fun addTab(info: TabInfo) {
    val side = info.side
    val content = if (side == null) info.component else JPanel(BorderLayout()).apply {
      add(info.component)
      add(side, BorderLayout.EAST)
    }
    addTab(info.title, content)
  }
}
