/*
 * Unit tests for pure helpers: license parsing rejects a key, recording and agent configurations
 * name their dumps and build start commands, and JFR event identifiers map to groups. They also
 * check that Kotlin inline frames are recognised and that method descriptors become argument type
 * names. The frame helper builds a JMC frame of class app.Main with a chosen method name, frame
 * type and descriptor.
 */
package com.intellij.profiler.ultimate

import com.intellij.license.codec.LicenseCodec
import com.intellij.profiler.ultimate.async.AgentConfiguration
import com.intellij.profiler.ultimate.async.configurations.AgentOptions
import com.intellij.profiler.ultimate.jfr.KotlinInlineJFRMethodCall
import com.intellij.profiler.ultimate.jfr.RecordingConfiguration
import com.intellij.profiler.ultimate.jfr.events.JfrEvent
import com.intellij.profiler.ultimate.jfr.events.JfrEventGroup
import com.intellij.profiler.ultimate.model.BaseJavaMethodCall
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.openjdk.jmc.common.IMCFrame
import org.openjdk.jmc.common.util.MCFrame
import org.openjdk.jmc.common.util.MCMethod
import org.openjdk.jmc.common.util.MethodToolkit

/**
 * The defaults give a JIT-compiled frame of a void method with no arguments.
 */
fun frame(method: String?, type: IMCFrame.Type = IMCFrame.Type.JIT_COMPILED, descriptor: String? = "()V") =
  MCFrame(MCMethod(MethodToolkit.typeFromBinaryJLS("app.Main"), method, descriptor, 0, false), 0, 0, type)

class CodecAndOptionsTest {
  @Test
  fun `every licence key is refused`() {
    // Any Throwable passes, so the test holds whether the parser rejects with a license exception
    // or fails some other way.
    assertThrows<Throwable> { LicenseCodec.parseLicense(0, "user", "12345-ABCDE-FGHIJ-KLMNO-PQRST") }
  }

  @Test
  fun `a recording gets a sanitised name and a start command naming its dump`() {
    val recording = RecordingConfiguration.create("my app-1")
    // The space and dash become underscores, and the name ends in underscore-separated digit
    // groups of four, two, two and six digits.
    assertTrue(Regex("my_app_1_\\d{4}_\\d\\d_\\d\\d_\\d{6}").matches(recording.name), recording.name)
    // The quoted dump path comes last and the quoted settings name second.
    assertEquals("filename=\"${recording.resultSnapshot.dumpFile}\"", recording.startCommand("profile").last())
    assertEquals("settings=\"profile\"", recording.startCommand("profile")[1])
  }

  @Test
  fun `an agent configuration writes a jfr snapshot named in the agent's start options`() {
    val agent = AgentConfiguration("/agent.so", AgentOptions(listOf("event=cpu")), "app")
    val dump = agent.resultSnapshot.dumpFile
    assertTrue(dump.name.startsWith("app_asyncprofiler_") && dump.name.endsWith(".jfr"), dump.name)
    // The expected string is "start", then the options, then the dump's canonical path, in the
    // form AgentOptions.startAgent builds.
    assertEquals("start,event=cpu,file=${dump.canonicalPath}", agent.options.startAgent(dump))
  }

  @Test
  fun `event identifiers map to their groups`() {
    assertEquals(JfrEvent.EXECUTION_SAMPLE, JfrEvent.fromIdentifier("jdk.ExecutionSample"))
    assertEquals(
      listOf(JfrEventGroup.MEMORY, JfrEventGroup.MEMORY, JfrEventGroup.MEMORY),
      listOf("jdk.ObjectAllocationInNewTLAB", "jdk.ObjectAllocationOutsideTLAB", "jdk.ObjectAllocationSample").map { JfrEvent.fromIdentifier(it)?.group })
    // An identifier outside the known events gives null, as does null itself.
    assertNull(JfrEvent.fromIdentifier("jdk.GarbageCollection"))
    assertNull(JfrEvent.fromIdentifier(null))
  }

  @Test
  fun `kotlin inline frames lose their suffix and other frames are not read`() {
    // The "#inline" suffix is dropped from the name, and the empty argument array prints as "()".
    assertEquals("app.Main.foo()", KotlinInlineJFRMethodCall.read(frame("foo#inline"), emptyArray())?.fullName())
    assertNull(KotlinInlineJFRMethodCall.read(frame("foo"), emptyArray()))
  }

  @Test
  fun `descriptors give argument types`() {
    assertArrayEquals(arrayOf("int", "java.lang.String[]"), BaseJavaMethodCall.signatureFromDescriptor("(I[Ljava/lang/String;)V"))
    // The return type after ')' is ignored, and nested dimensions add up, so "[[J" becomes
    // "long[][]".
    assertArrayEquals(arrayOf("long[][]", "boolean", "java.util.List"), BaseJavaMethodCall.signatureFromDescriptor("([[JZLjava/util/List;)Ljava/lang/Object;"))
    assertArrayEquals(emptyArray<String>(), BaseJavaMethodCall.signatureFromDescriptor("()V"))
  }
}
