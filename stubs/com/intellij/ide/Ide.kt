// Stand-in for the host IDE's tree expander and its common expand/collapse actions.
package com.intellij.ide

import com.intellij.openapi.actionSystem.AnAction
import javax.swing.JComponent

interface TreeExpander {
  fun expandAll()
  fun collapseAll()
}

class CommonActionsManager private constructor() {
  /**
   * The component is ignored here; the platform registers the action's shortcut on it.
   */
  fun createExpandAllAction(expander: TreeExpander, component: JComponent): AnAction = action("Expand All") { expander.expandAll() }

  fun createCollapseAllAction(expander: TreeExpander, component: JComponent): AnAction = action("Collapse All") { expander.collapseAll() }

  private fun action(text: String, perform: () -> Unit) = object : AnAction(text) {
    override fun actionPerformed() = perform()
  }

  companion object {
    private val instance = CommonActionsManager()

    @JvmStatic fun getInstance() = instance
  }
}
