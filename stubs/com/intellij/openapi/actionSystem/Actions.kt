// Stand-in for the host IDE's actions and toolbar positions.
package com.intellij.openapi.actionSystem

import java.awt.BorderLayout

abstract class AnAction(val text: String) {
  abstract fun actionPerformed()
}

class DefaultActionGroup(vararg actions: AnAction) {
  val actions = actions.toList()
}

enum class ActionToolbarPosition(val borderLayoutSide: String) { TOP(BorderLayout.NORTH) }
