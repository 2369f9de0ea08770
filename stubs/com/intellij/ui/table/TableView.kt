// Stand-in for the host IDE's table over a ListTableModel, over JTable.
package com.intellij.ui.table

import com.intellij.util.ui.ListTableModel
import javax.swing.JTable

open class TableView<T> : JTable() {
  private var maxItemsForSizeCalculation = Int.MAX_VALUE

  fun setMaxItemsForSizeCalculation(count: Int) {
    maxItemsForSizeCalculation = count
  }

  fun setModelAndUpdateColumns(model: ListTableModel<T>) {
    setModel(model)
    updateColumnSizes()
  }

  /** Each column gets the width of its header or widest cell, measuring only the first rows. */
  fun updateColumnSizes() {
    for (column in 0 until columnCount) {
      var width = tableHeader.defaultRenderer
        .getTableCellRendererComponent(this, getColumnName(column), false, false, -1, column).preferredSize.width
      for (row in 0 until minOf(rowCount, maxItemsForSizeCalculation)) {
        width = maxOf(width, prepareRenderer(getCellRenderer(row, column), row, column).preferredSize.width)
      }
      columnModel.getColumn(column).preferredWidth = width + 8
    }
  }

  @Suppress("UNCHECKED_CAST")
  val selectedObject: T?
    get() = if (selectedRow < 0) null else (model as ListTableModel<T>).items[convertRowIndexToModel(selectedRow)]
}
