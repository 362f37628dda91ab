/*
 * Table model that keeps its own list of row arrays instead of DefaultTableModel's storage. It has
 * four fixed columns (download flag, file name, size, progress) and per-row read-only marks for
 * the download checkbox. Writing to a row past the end appends empty rows up to it and fires an
 * insert event before the cell update.
 */
package fidel.client.applet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.swing.table.DefaultTableModel;

public class FileTableModel extends DefaultTableModel {
	private static final long serialVersionUID = -2864966507378467038L;
	
	public static final int DOWNLOAD_COLUMN = 0;
	public static final int FILENAME_COLUMN = 1;
	public static final int SIZE_COLUMN = 2;
	public static final int PROGRESS_COLUMN = 3;

	private ArrayList<Object[]> fileTableData;
	/**
	 * The column headers are looked up once, when the class loads.
	 */
	private static String[] columnNames = new String[] {
		Messages.getString("table.column.download"),Messages.getString("table.column.filename"),Messages.getString("table.column.size"),Messages.getString("table.column.progress")};
	private Set<Integer> readonlyRows = new HashSet<Integer>();
	
	private ArrayList<Object[]> getFileTableData() {
		if (fileTableData == null){
			fileTableData = new ArrayList<Object[]>();
		}
		return fileTableData;
	}
	
	@Override
	public String getColumnName(int col) {
		return columnNames[col];
	}
	
	@Override
	public int getColumnCount() { return columnNames.length; }

	@Override
	public int getRowCount() {
		return getFileTableData().size();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// Indexes at or past the end return null instead of throwing.
		if (columnIndex < getColumnCount() && rowIndex < getRowCount()){
			return getFileTableData().get(rowIndex)[columnIndex];
		} else {
			return null;
		}
	}
	
	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		// For example, with 2 rows, writing row 4 appends rows 2, 3 and 4 and fires one insert
		// event for 2 to 4.
		int firstRow = getRowCount();
		int lastRow = firstRow;
		
		// grow the data list so that rowIndex exists
		while(rowIndex > (getRowCount() - 1)) {
			getFileTableData().add(new Object[getColumnCount()]);
			lastRow++;
		}
		if (firstRow < lastRow) {
			fireTableRowsInserted(firstRow, lastRow - 1);
		}
		
		getFileTableData().get(rowIndex)[columnIndex] = value;
		fireTableCellUpdated(rowIndex, columnIndex);
	}
	
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		switch(columnIndex) {
		case DOWNLOAD_COLUMN:
			return Boolean.class;
		case FILENAME_COLUMN:
			return String.class;
		case SIZE_COLUMN:
			return Long.class;
		case PROGRESS_COLUMN:
			return Integer.class;
		default:
			return String.class;
		}
	}
	
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// Only the download column is editable, and only in rows not marked read-only.
		if (columnIndex == DOWNLOAD_COLUMN && !readonlyRows.contains(rowIndex)){
			return true;
		} else {
			return false;
		}
	}
	

	@Override
	public void removeRow(int row) {
		getFileTableData().remove(row);
		// the read-only marks below the removed row move up with their rows
		Set<Integer> shifted = new HashSet<Integer>();
		for (Integer readonlyRow : readonlyRows) {
			if (readonlyRow != row) {
				// For example, marks {1, 3, 5} with row 3 removed become {1, 4}.
				shifted.add(readonlyRow > row ? readonlyRow - 1 : readonlyRow);
			}
		}
		readonlyRows = shifted;
        fireTableRowsDeleted(row, row);
	}
	
	public void setReadOnly(int row) {
		readonlyRows.add(row);
	}
	
	public void setEditable(int row) {
		readonlyRows.remove(row);
	}

}
