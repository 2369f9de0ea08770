// Stand-in for the host IDE's table model, column descriptions and borders.
package com.intellij.util.ui

import javax.swing.BorderFactory
import javax.swing.border.Border
import javax.swing.table.AbstractTableModel

abstract class ColumnInfo<Item, Aspect>(val name: String) {
  abstract fun valueOf(item: Item): Aspect?
}

/**
 * Items are fixed here; the IDE's ListTableModel can replace them through setItems.
 */
class ListTableModel<T>(private val columns: Array<out ColumnInfo<T, *>>, val items: List<T>) : AbstractTableModel() {
  override fun getRowCount() = items.size
  override fun getColumnCount() = columns.size
  override fun getColumnName(column: Int) = columns[column].name
  override fun getValueAt(row: Int, column: Int) = columns[column].valueOf(items[row])
}

object JBUI {
  object Borders {
    @JvmStatic fun empty(): Border = BorderFactory.createEmptyBorder()
  }
}
