/*
 * Represents a Java method frame in the profiler's call trees and renders it as a qualified name,
 * and turns JVM method descriptors into readable argument type names. In fullName a null argument
 * array drops the parentheses, while an empty array gives "()".
 */
package com.intellij.profiler.ultimate.model

import com.intellij.profiler.api.BaseCallStackElement

/** A Java method in a call stack: `className.methodName(argumentTypes)`; unknown arguments are left out. */
abstract class BaseJavaMethodCall(val className: String, private val name: String, val argumentTypes: Array<String>?) : BaseCallStackElement() {
  /**
   * Open so that subclasses can change the displayed name; fullName reads the name through this
   * method, not through the field.
   */
  open fun getMethodName(): String = name

  override fun fullName() = "$className.${getMethodName()}" + (argumentTypes?.joinToString(", ", "(", ")") ?: "")

  companion object {
    private val primitives = mapOf('Z' to "boolean", 'B' to "byte", 'C' to "char", 'S' to "short", 'I' to "int", 'J' to "long", 'F' to "float", 'D' to "double", 'V' to "void")

    /** The argument types of a method descriptor, e.g. "(I[Ljava/lang/String;)V" gives ["int", "java.lang.String[]"]. */
    @JvmStatic
    fun signatureFromDescriptor(descriptor: String): Array<String> {
      val types = ArrayList<String>()
      // With no '(' indexOf gives -1, so parsing starts at index 0.
      var i = descriptor.indexOf('(') + 1
      // Stops at ')', so the return type is never read.
      while (i < descriptor.length && descriptor[i] != ')') {
        var dimensions = 0
        // Each '[' adds one dimension, so "[[J" counts two and becomes "long[][]".
        while (descriptor[i] == '[') { dimensions++; i++ }
        val type = if (descriptor[i] == 'L') {
          // An object type runs from 'L' to ';' with slashes as separators, and the index then
          // moves past the ';'.
          val end = descriptor.indexOf(';', i)
          descriptor.substring(i + 1, end).replace('/', '.').also { i = end + 1 }
        } else primitives.getValue(descriptor[i++])
        types += type + "[]".repeat(dimensions)
      }
      return types.toTypedArray()
    }
  }
}
