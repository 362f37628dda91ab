/*
 * JTable over FileTableModel that lists downloadable files with a checkbox, name, size and
 * progress column, and keeps a map from row to submission ID beside the model. Rows are added by
 * writing cells one past the end, and the model grows to fit them. Size cells render through
 * formatFileSize, and progress cells render as a bar icon whose colour and text depend on the
 * value.
 */
package fidel.client.applet;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class FileTable extends JTable {
	private static final long serialVersionUID = 727722074268850478L;
	/**
	 * Keyed by the row index that addRow returned when the row was added.
	 */
	private Map<Integer, Long> submissionIdMap = new HashMap<Integer, Long>();
	
	public FileTable() {
		super(new FileTableModel());
		setFont(new Font("Arial", Font.PLAIN, 11));
	}
	
	public int addRow(long submissionId, Boolean download, String fileName, Long size, int progress) {
		// Writing to row == getRowCount() makes the model append a row, so the first setValueAt
		// creates it and the next ones fill it.
		int row = getRowCount();
		setValueAt(download, row, FileTableModel.DOWNLOAD_COLUMN);
		setValueAt(fileName, row, FileTableModel.FILENAME_COLUMN);
		setValueAt(size, row, FileTableModel.SIZE_COLUMN);
		setValueAt(progress, row, FileTableModel.PROGRESS_COLUMN);
		submissionIdMap.put(row, submissionId);
		return row;
	}
	
	public void setSelectable(int row, boolean isSelectable) {
		if (isSelectable) {
			((FileTableModel)getModel()).setEditable(row);
		} else {
			((FileTableModel)getModel()).setReadOnly(row);
		}
	}
	
	public void setShouldDownload(int row, boolean shouldDownload) {
		setValueAt(shouldDownload, row, FileTableModel.DOWNLOAD_COLUMN);
	}
	
	public void setProgress(int row, Integer progressValue) {
		setValueAt(progressValue, row, FileTableModel.PROGRESS_COLUMN);
	}
	
	public String getFilename(int row) {
		return getValueAt(row, FileTableModel.FILENAME_COLUMN).toString();
	}
	
	public long getSubmissionId(int row) {
		// Unboxing throws NullPointerException for a row never added through addRow.
		return submissionIdMap.get(row).longValue();
	}
	
	public boolean isShouldDownload(int row) {
		Object value = getValueAt(row, FileTableModel.DOWNLOAD_COLUMN); 
		// An unset checkbox cell counts as not selected.
		if (value == null) {
			return false;
		}
		return ((Boolean)value).booleanValue();
	}
	
	public long getFileSize(int row) {
		return ((Long)getValueAt(row, FileTableModel.SIZE_COLUMN)).longValue();
	}
	
	@Override
	public TableCellRenderer getCellRenderer(int row, int column) {
		// A new renderer instance is created on every call.
		if (column == FileTableModel.SIZE_COLUMN) {
			return new DefaultTableCellRenderer(){
				private static final long serialVersionUID = 4478141245162958096L;

				@Override
				protected void setValue(Object value) {
					if (!(value instanceof Long )) {
						super.setValue(value);
					} else {
						super.setValue(formatFileSize(((Long)value).longValue()));
					}
				}
			};
		} else
		if (column == FileTableModel.PROGRESS_COLUMN) {
			return new DefaultTableCellRenderer() {
				
				private static final long serialVersionUID = -665042964002028591L;

				@Override
				protected void setValue(Object value) {
					if (!(value instanceof Integer )) {
						super.setValue(value);
						return;
					}
					
					final int currentValue = ((Integer)value).intValue();

					setIcon(new Icon() {
						
						private int iconWidth;
						private int iconHeight;
						
						public void paintIcon(Component c, Graphics g, int x, int y) {
							Graphics2D g2d = (Graphics2D)g.create();
							FontMetrics fm = g.getFontMetrics();
							
							int progress = currentValue;
							String progressText = ""+currentValue+"%";
							// At 100 it draws a full green bar with the downloaded text. A
							// negative value gives a full red bar with the changed text. Above 100
							// it gives an empty bar with the corrupt-progress text. Otherwise it
							// draws a light grey bar of that percentage labelled, for example,
							// "42%".
							if (currentValue == 100) {
								g2d.setColor(Color.GREEN);
								progressText = Messages.getString("status.downloaded");
							} else if (currentValue < 0) {
								g2d.setColor(Color.RED);
								progress = 100;
								progressText = Messages.getString("status.changed");
							} else if (currentValue > 100) {
								progress = 0;
								progressText = Messages.getString("status.corruptprogress");
							} else {
								g2d.setColor(Color.LIGHT_GRAY);
							}
							// The icon spans the whole cell, taking the renderer's current size
							// clamped to at least 3 by 2 so the bar width and height stay
							// non-negative.
							iconWidth = getWidth();
							iconHeight = getHeight();
							if (iconWidth < 3) {
								iconWidth = 3;
							}
							if (iconHeight < 2) {
								iconHeight = 2;
							}
							// The bar width is the progress percentage of the inner width. For
							// example, a 103-pixel cell at 50 gives 50*100/100 = 50 pixels.
							g2d.fillRect(x + 1, y + 1, progress * (iconWidth - 3) / 100, iconHeight - 2);

							g2d.setColor(Color.BLACK);
							// The text is centred horizontally, with its baseline 3 pixels above
							// the bottom.
							g2d.drawString(progressText, x + 1 + (iconWidth - 2 -fm.stringWidth(progressText)) / 2, y + iconHeight - 3);
							
							g2d.dispose();
						}

						public int getIconWidth() {
							return getWidth();
						}

						public int getIconHeight() {
							return getHeight();
						}
						
					});
				}
				
			};
		}
		return super.getCellRenderer(row, column);
	}
	
	/**
	 * Returns null for zero or negative sizes and a whole byte count under 1024. Larger values are
	 * divided by 1024 until below 1024 and truncated to two decimals. For example, 1536 gives 1.5
	 * with label index 1, and 5,000,000 gives 4.76 with index 2. If the unit index runs past
	 * DownloadPanel.SIZE_LABLES, the raw byte count is returned.
	 */
	public static String formatFileSize(long value) {
		if (value <= 0) {
			return null;
		}
		if (value < 1024) {
			return value+" "+DownloadPanel.SIZE_LABLES[0];
		}
		int displayUnit = 1;
		double currentValue = value;

		while((currentValue /= 1024) > 1023){
			displayUnit++;
		}
		long temp = (long)(currentValue * 100);
		currentValue = temp/100.0;
		if (displayUnit >= DownloadPanel.SIZE_LABLES.length){
			return ""+value;
		}
		return ""+currentValue+" "+DownloadPanel.SIZE_LABLES[displayUnit];
	}

}
