// Stand-in for the host IDE's progress API: indicators and background tasks on pooled threads.
package com.intellij.openapi.progress

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import java.util.concurrent.CancellationException

interface ProgressIndicator {
  val isCanceled: Boolean
  fun checkCanceled()
}

open class EmptyProgressIndicator : ProgressIndicator {
  @Volatile override var isCanceled = false

  override fun checkCanceled() {
    if (isCanceled) throw CancellationException()
  }
}

enum class PerformInBackgroundOption { DEAF }

interface Task {
  abstract class Backgroundable(
    val project: Project?,
    val title: String,
    val canBeCancelled: Boolean,
    val option: PerformInBackgroundOption
  ) {
    abstract fun run(indicator: ProgressIndicator)

    /**
     * Only a pooled thread here; the platform also shows progress and calls onSuccess and
     * onFinished.
     */
    fun queue() {
      ApplicationManager.getApplication().executeOnPooledThread { run(EmptyProgressIndicator()) }
    }
  }
}
