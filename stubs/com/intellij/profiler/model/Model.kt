// Replacement for the profiler platform's call tree model.
package com.intellij.profiler.model

import com.intellij.profiler.api.BaseCallStackElement

/** A node of a call tree; [samples] counts the samples that passed through it. The root has no element. */
class CallTreeNode<T>(val element: T?) {
  private val childrenByElement = LinkedHashMap<T, CallTreeNode<T>>()
  var samples = 0

  val children: Collection<CallTreeNode<T>> get() = childrenByElement.values

  fun child(element: T): CallTreeNode<T> = childrenByElement.getOrPut(element) { CallTreeNode(element) }
}

data class ThreadInfo(val name: String, val id: Long)

class NativeCall private constructor(private val name: String) : BaseCallStackElement() {
  override fun fullName() = name

  companion object {
    private val symbol = Regex("""[^\s()]+(\(.*\))?""")

    /** A native frame is a symbol without white space, maybe followed by its parameter list; anything else is null. */
    @JvmStatic fun read(name: String?): NativeCall? = if (name != null && symbol.matches(name)) NativeCall(name) else null
  }
}

class CantBeParsedCall(private val text: String?) : BaseCallStackElement() {
  override fun fullName() = text ?: "<unknown>"
}
