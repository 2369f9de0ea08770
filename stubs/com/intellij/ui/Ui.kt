// Stand-in for the host IDE's splitter, toolbar decorator and tree speed search, over Swing.
package com.intellij.ui

import com.intellij.openapi.actionSystem.ActionToolbarPosition
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.ui.components.JBScrollPane
import java.awt.BorderLayout
import java.awt.Component
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.beans.PropertyChangeEvent
import java.beans.PropertyChangeListener
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JSplitPane
import javax.swing.JToolBar
import javax.swing.JTree
import javax.swing.border.Border
import javax.swing.tree.TreePath

open class OnePixelSplitter(vertical: Boolean, proportion: Float) :
  JSplitPane(if (vertical) VERTICAL_SPLIT else HORIZONTAL_SPLIT) {
  init {
    dividerSize = 1
    resizeWeight = proportion.toDouble()
    addComponentListener(object : ComponentAdapter() {
      override fun componentResized(e: ComponentEvent) {
        removeComponentListener(this)
        setDividerLocation(proportion.toDouble())
      }
    })
  }

  var firstComponent: Component?
    get() = getLeftComponent()
    set(component) = setLeftComponent(component)

  var secondComponent: Component?
    get() = getRightComponent()
    set(component) = setRightComponent(component)
}

class ToolbarDecorator private constructor(private val component: JComponent) {
  private var actionGroup = DefaultActionGroup()
  private var position = ActionToolbarPosition.TOP
  private var panelBorder: Border? = null

  fun setActionGroup(group: DefaultActionGroup) = apply { actionGroup = group }

  fun setToolbarPosition(position: ActionToolbarPosition) = apply { this.position = position }

  fun setPanelBorder(border: Border) = apply { panelBorder = border }

  fun createPanel(): JPanel {
    val toolbar = JToolBar().apply { isFloatable = false }
    for (action in actionGroup.actions) {
      toolbar.add(JButton(action.text).apply { addActionListener { action.actionPerformed() } })
    }
    return JPanel(BorderLayout()).apply {
      border = panelBorder
      add(JBScrollPane(component))
      add(toolbar, position.borderLayoutSide)
    }
  }

  companion object {
    @JvmStatic fun createDecorator(component: JComponent) = ToolbarDecorator(component)
  }
}

/** Typed text selects the first row whose converted text contains it; Escape clears it. */
class TreeSpeedSearch(private val tree: JTree, private val convertor: (TreePath) -> String?, private val canExpand: Boolean) {
  private val listeners = ArrayList<PropertyChangeListener>()
  private var pattern = ""

  init {
    tree.addKeyListener(object : KeyAdapter() {
      override fun keyTyped(e: KeyEvent) {
        val old = pattern
        pattern = when (val c = e.keyChar) {
          '\u001b' -> ""
          '\b' -> pattern.dropLast(1)
          else -> if (c.isISOControl()) return else pattern + c
        }
        e.consume()
        // Unlike the IDE's speed search, no popup shows the typed text, and a row matches on a
        // case-insensitive substring test rather than on the IDE's matcher.
        if (pattern.isNotEmpty()) find(pattern)?.let { tree.selectionPath = it; tree.scrollPathToVisible(it) }
        listeners.forEach { it.propertyChange(PropertyChangeEvent(this@TreeSpeedSearch, "enteredPrefix", old, pattern)) }
      }
    })
  }

  fun addChangeListener(listener: PropertyChangeListener) {
    listeners += listener
  }

  private fun find(text: String): TreePath? {
    val paths = if (canExpand) allPaths(TreePath(tree.model.root)) else (0 until tree.rowCount).asSequence().map { tree.getPathForRow(it) }
    return paths.firstOrNull { convertor(it)?.contains(text, ignoreCase = true) == true }
  }

  private fun allPaths(path: TreePath): Sequence<TreePath> = sequence {
    yield(path)
    val node = path.lastPathComponent
    for (i in 0 until tree.model.getChildCount(node)) yieldAll(allPaths(path.pathByAddingChild(tree.model.getChild(node, i))))
  }
}
