/*
 * Keeps one manager per project and lets it put a label above a run console naming the profiler
 * configuration stored on the run configuration. The wrapper's component is a panel with that
 * label above the original console's component, and disposing the wrapper disposes the original
 * console.
 */
package com.intellij.profiler.ultimate.widget

import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.project.Project
import com.intellij.profiler.ultimate.JavaProfilerConfigurationExtension
import com.intellij.profiler.ultimate.profilerMessage
import java.awt.BorderLayout
import javax.swing.JLabel
import javax.swing.JPanel

class JavaProfilerConsoleWidgetManager private constructor(private val project: Project) {
  /** The console under a line naming the profiler configuration put on the run configuration; null when there is none. */
  fun wrapConsole(configuration: RunConfigurationBase<*>, console: ConsoleView): ConsoleView? {
    // Read under the key shared with JavaProfilerConfigurationExtension; without that state the
    // console is not wrapped.
    val state = configuration.getUserData(JavaProfilerConfigurationExtension.profilerConfigurationStateKey) ?: return null
    val panel = JPanel(BorderLayout()).apply {
      add(JLabel(profilerMessage("console.profiling.with", state.name)), BorderLayout.NORTH)
      add(console.component)
    }
    return object : ConsoleView {
      override val component = panel
      /**
       * Forwarding dispose means the wrapped console is released along with the wrapper.
       */
      override fun dispose() = console.dispose()
    }
  }

  companion object {
    private val managers = HashMap<Project, JavaProfilerConsoleWidgetManager>()

    @JvmStatic
    fun getInstance(project: Project) = synchronized(managers) { managers.getOrPut(project) { JavaProfilerConsoleWidgetManager(project) } }
  }
}
