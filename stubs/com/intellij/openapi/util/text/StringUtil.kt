// Stand-in for the host IDE's string utilities.
package com.intellij.openapi.util.text

object StringUtil {
  @JvmStatic fun trimEnd(text: String, suffix: String): String = text.removeSuffix(suffix)
}
