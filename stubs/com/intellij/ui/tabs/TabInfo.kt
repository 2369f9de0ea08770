// Stand-in for the host IDE's tab description: a component, its title and a side component.
package com.intellij.ui.tabs

import javax.swing.JComponent

class TabInfo(val component: JComponent) {
  var title: String? = null
    private set
  var side: JComponent? = null
    private set

  fun setText(text: String) = apply { title = text }

  fun setSideComponent(component: JComponent) = apply { side = component }
}
