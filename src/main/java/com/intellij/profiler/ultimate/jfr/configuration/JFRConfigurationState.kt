package com.intellij.profiler.ultimate.jfr.configuration

import com.intellij.profiler.api.configurations.ProfilerConfigurationState

/** A Java Flight Recorder configuration; [settings] names the JFC settings a recording starts with. */
class JFRConfigurationState(name: String, val settings: String = "profile") : ProfilerConfigurationState(name)
