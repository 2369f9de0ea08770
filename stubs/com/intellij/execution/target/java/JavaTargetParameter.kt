// Stand-in for the host IDE's target-aware Java parameter: fixed text and paths resolved on the target.
package com.intellij.execution.target.java

class JavaTargetParameter private constructor(
  private val parts: List<String>,
  val uploadPaths: Set<String>,
  val downloadPaths: Set<String>
) {
  /** On the local machine a resolved path is the path itself. */
  fun toLocalParameter() = parts.joinToString("")

  class Builder(private val uploadPaths: Set<String>, private val downloadPaths: Set<String>) {
    private val parts = ArrayList<String>()

    fun fixed(text: String) = apply { parts += text }

    fun resolved(path: String) = apply { parts += path }

    fun build() = JavaTargetParameter(parts.toList(), uploadPaths, downloadPaths)
  }
}
