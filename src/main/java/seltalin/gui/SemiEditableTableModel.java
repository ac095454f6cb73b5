/*
 * Table model whose cells are editable only in the column indices given at construction, with the
 * same rule applied to every row.
 */
package seltalin.gui;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;

public class SemiEditableTableModel extends DefaultTableModel {
    protected int[] editableColumns;
    
    /**
     * Starts with no rows or columns; the array reference is kept as passed.
     */
    public SemiEditableTableModel(int[] columns) {
        this.editableColumns = columns;
    }
    
    public SemiEditableTableModel(Vector data, Vector columnNames, int[] newEditableColumns) {
        super(data, columnNames);
        this.editableColumns = newEditableColumns;
    }
    
    public SemiEditableTableModel(Object[][] data, Object[] columnNames, int[] newEditableColumns) {
        super(data, columnNames);
        this.editableColumns = newEditableColumns;
    }

    public boolean isCellEditable(int row, int col) {
      // A null column list makes the whole table read-only.
      if (editableColumns == null) {
          return false;
      }
      
      // Linear scan: with {0, 2}, columns 0 and 2 are editable, and indices beyond the table never
      // match.
      for(int ctr = 0; ctr < editableColumns.length; ctr++) {
        if(editableColumns[ctr] == col) {
          return true;
        }
      }
      
      return false;
    }
}
