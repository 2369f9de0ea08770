// Stand-in for the host IDE's run configurations and the Java parameters a run is started with.
package com.intellij.execution.configurations

import com.intellij.execution.target.TargetEnvironmentRequest
import com.intellij.execution.target.java.JavaTargetParameter
import com.intellij.execution.target.local.LocalTargetEnvironmentRequest
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import java.util.function.Function

open class RunConfigurationBase<T>(val project: Project, val name: String) : UserDataHolderBase()

interface RunnerSettings

class JavaParameters(val mainClass: String, val classPath: String) {
  /**
   * A plain string list here; the platform keeps VM options in a ParametersList.
   */
  val vmParametersList = ArrayList<String>()
}

class JavaTargetDependentParameters {
  private val parameters = ArrayList<Function<TargetEnvironmentRequest, JavaTargetParameter>>()

  fun addParameter(parameter: Function<TargetEnvironmentRequest, JavaTargetParameter>) {
    parameters += parameter
  }

  fun toLocalParameters(): List<String> {
    val request = LocalTargetEnvironmentRequest()
    return parameters.map { it.apply(request).toLocalParameter() }
  }
}
