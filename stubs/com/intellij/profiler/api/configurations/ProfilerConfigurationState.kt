// Replacement for the profiler platform's profiler configuration.
package com.intellij.profiler.api.configurations

open class ProfilerConfigurationState(val name: String)
