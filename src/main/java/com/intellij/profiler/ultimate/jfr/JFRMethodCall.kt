package com.intellij.profiler.ultimate.jfr

import com.intellij.profiler.ultimate.model.BaseJavaMethodCall
import org.openjdk.jmc.common.IMCFrame

/** A Java frame of a JFR stack trace. */
open class JFRMethodCall(frame: IMCFrame, argumentTypes: Array<String>?) :
  BaseJavaMethodCall(frame.method.type.fullName, frame.method.methodName, argumentTypes)
