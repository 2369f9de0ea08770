// Stand-in for the host IDE's run console.
package com.intellij.execution.ui

import com.intellij.openapi.Disposable
import javax.swing.JComponent

interface ConsoleView : Disposable {
  val component: JComponent
}
