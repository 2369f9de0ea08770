// Stand-in for the host IDE's target environments: where a run configuration is started.
package com.intellij.execution.target

import com.intellij.execution.Platform

class TargetPlatform(val platform: Platform)

interface TargetEnvironmentRequest {
  val targetPlatform: TargetPlatform
}
