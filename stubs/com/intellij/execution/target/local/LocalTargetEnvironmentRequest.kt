// Stand-in for the host IDE's local target: this machine.
package com.intellij.execution.target.local

import com.intellij.execution.Platform
import com.intellij.execution.target.TargetEnvironmentRequest
import com.intellij.execution.target.TargetPlatform

class LocalTargetEnvironmentRequest : TargetEnvironmentRequest {
  override val targetPlatform = TargetPlatform(Platform.current())
}
