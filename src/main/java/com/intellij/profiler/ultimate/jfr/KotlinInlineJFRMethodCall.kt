/*
 * Models a JFR stack frame whose method name ends in "#inline", exposing that name without the
 * suffix.
 */
package com.intellij.profiler.ultimate.jfr

import org.openjdk.jmc.common.IMCFrame

class KotlinInlineJFRMethodCall(frame: IMCFrame, argumentTypes: Array<String>?): JFRMethodCall(frame, argumentTypes) {
  override fun getMethodName(): String = _methodName

  companion object {
    private const val INLINE_SUFFIX = "#inline"

    fun read(frame: IMCFrame, argumentTypes:  Array<String>?): KotlinInlineJFRMethodCall? {
      // Returns null when the method name is null or lacks the suffix, so callers can treat the
      // frame another way.
      return if (frame.isKotlinInline()) KotlinInlineJFRMethodCall(frame, argumentTypes) else null
    }

    private fun IMCFrame.isKotlinInline(): Boolean = this.method.methodName?.endsWith(INLINE_SUFFIX) ?: false
  }

  private val _methodName = super.getMethodName().removeSuffix(INLINE_SUFFIX)


}
