// Stand-in for the host IDE's scroll pane.
package com.intellij.ui.components

import java.awt.Component
import javax.swing.JScrollPane

open class JBScrollPane(view: Component) : JScrollPane(view)
