/*
 * Reads a JFR file twice: the JMC loader supplies the events, and jdk.jfr's RecordingFile supplies
 * only each event type's category path. From these it builds a Swing tree of category folders
 * whose leaves are the event types that have events.
 */
package com.intellij.profiler.ultimate.jfr.jmc

import jdk.jfr.consumer.RecordingFile
import org.openjdk.jmc.common.item.IItemCollection
import org.openjdk.jmc.flightrecorder.JfrLoaderToolkit
import java.io.File
import javax.swing.tree.DefaultMutableTreeNode

/** The events of a recording, and their types folded by their JFR categories (folders hold names, leaves types). */
class StreamModel(file: File) {
  val items: IItemCollection = JfrLoaderToolkit.loadEvents(file)

  val typeTree = DefaultMutableTreeNode("Event Types")

  init {
    // If reading categories fails in any way, the map is empty and every type lands in a single
    // "Other" folder.
    val categories = runCatching { RecordingFile(file.toPath()).use { recording -> recording.readEventTypes().associate { it.name to it.categoryNames } } }
      .getOrDefault(emptyMap())
    // Types are deduplicated by identifier and sorted by name, so leaves join their folder in name
    // order, and folders appear in the order they are first used.
    for (type in items.filter { it.hasItems() }.map { it.type }.distinctBy { it.identifier }.sortedBy { it.name }) {
      var folder = typeTree
      for (category in categories[type.identifier] ?: listOf("Other")) {
        // Reuses a child whose user object equals the category and creates one otherwise, so
        // ["Java Application", "Statistics"] finds or makes two nested folders.
        folder = folder.children().asSequence().map { it as DefaultMutableTreeNode }.firstOrNull { it.userObject == category }
          ?: DefaultMutableTreeNode(category).also { folder.add(it) }
      }
      // Passing false disallows children, so the tree treats the node as a leaf.
      folder.add(DefaultMutableTreeNode(type, false))
    }
  }
}
