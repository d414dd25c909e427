/*
 * Arranges a container's children into a grid whose columns and rows are described by
 * comma-separated spec strings, each entry optionally prefixed by an alignment character. Children
 * fill rows left to right in container order, and a Paintable child ends its row, the remaining
 * cells getting new BaseComponent fillers. buildGrid turns the children into a cached cell array,
 * and getSizer wraps that array in a SizeCalculator that measures cells, rows, columns and the
 * whole grid. layoutContainer uses those measures to size columns and rows, share out percentage
 * space, place each component through placeComponent and finally shift the grid by the container's
 * alignment. The dirty flag is set by the spec setters and by every add, remove and invalidate
 * notification, and it forces the grid and calculator to be rebuilt on the next call.
 */
package com.renrolio.phl.layout;

import com.renrolio.phl.gui.base.BaseComponent;
import com.renrolio.phl.gui.base.Paintable;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * A flexible table layout.
 * 
 * Layout grid contains components that are exactly as large or small as  necessary.
 * If extra space remains  it's possible to distribute between components.
 * This layout can also align components vertically or horizontally
 *  within cells.
 * 
 */
public class TabularLayout 
implements LayoutManager2 
{
    /**
     * Gaps in pixels; they are added between two neighbouring columns or rows only when both take
     * space.
     */
    private int       hgap     = 0;
    private int       vgap     = 0;
    /**
     * Margins on each side of the grid, inside the container insets; computeSizeFrom adds each
     * twice per axis, and layoutContainer and fitSize subtract them again.
     */
    private int       hMargin  = 0;
    private int       vMargin  = 0;
    /**
     * Running total of percentages seen by parseSpec. Each setter resets it, so columns and rows
     * are each checked against 100 on their own.
     */
    private float     percentTotal = 0;
    
    /**
     * One parsed spec per entry: the String literal "preferred", "minimum" or "maximum", an
     * Integer pixel size or a Float percentage. Alignment chars are '-', '<', '>', '|', or ' '
     * when none was given.
     */
    private Object[]  columnSpecs  = new Object[0];
    private char[]    columnAlign  = new char[0];
    private Object[]  rowSpecs     = new Object[0];
    private char[]    rowAlign     = new char[0];
    
    /**
     * Cache key: dirty plus the container, child count and column count under which cachedGrid was
     * built; a change in any of them makes buildGrid and getSizer rebuild.
     */
    private boolean   dirty            = true;
    private Container cachedContainer  = null; 
    private Component [][] cachedGrid  = null; 
    private int       cachedCount      = -1;
    private int       cachedColumns    = -1;
    /**
     * Calculator over cachedGrid; buildGrid clears it whenever it rebuilds the grid, so the next
     * getSizer call creates a new one.
     */
    private SizeCalculator cachedSizer = null; 
    
    /**
    * Create a TabularLayout.
    * Doesn't set margins around edges.
    * Doesn't set gaps within the layout.
    * Rows default to "preferred".
    * @param columns Description of columnspecs.
    * Syntax: align "columnspec"{"," align "columnspec"}
    */
    public TabularLayout(String columns) {
        // Delegates with zero gaps and a single "preferred" row spec, which specAt then reuses for
        // every further row.
        this (0,0,columns, "preferred");
    }

    /**
    * Create a TabularLayout.
    * Doesn't set margins around edges.
    * Rows default to "preferred".
    * @param hgap Horizontal gap between cell components.
    * @param vgap Vertical gap between cell components.
    * @param columns Description of columnspecs.
    * Syntax: align "columnspec"{"," align "columnspec"}
    */
    public TabularLayout(int hgap, int vgap, String columns) {
        // Same as the four-argument form with rows set to "preferred".
        this (hgap,vgap,columns, "preferred");
    }
    
    /**
    * Create a TabularLayout.
    * Note: If you specify spans (<tt>Paintable</tt>) and no row-sizes,
    * then maybe you can specify at least one row ("preferred").
    * @param hgap Horizontal gap between cell components.
    * @param vgap Vertical gap between cell components.
    * @param columns Description of columns.
    * @param rows Description of rows.
    * Syntax: align "columnspec"{"," align "columnspec"}.
    * align = "-" | "<" | ">" | "|" | <em>empty</em>
    */
    public TabularLayout(int hgap, int vgap, String columns, String rows) {
        this.hgap = hgap;
        this.vgap = vgap;
        // Columns are parsed before rows; each setter resets percentTotal, so row percentages are
        // summed separately from column percentages.
        setColumns(columns);
        setRows(rows);
    }
    
    /**
     * Parses the column string into columnSpecs and columnAlign. For example, "<100, 50%,
     * preferred" gives alignments '<', ' ', ' ' and specs Integer 100, Float 50 and "preferred". A
     * null string makes split return null, and the length access then throws NullPointerException.
     * An empty entry, as in "100,,50%", throws StringIndexOutOfBoundsException at charAt(0). Bad
     * values, or percentages summing above 100, throw IllegalArgumentException from parseSpec.
     */
    public void setColumns(String columns) {
        String columnSpec[] = split(",", columns);
        percentTotal  = 0;
        columnSpecs   = new Object[columnSpec.length];
        columnAlign = new char[columnSpec.length];
        for (int index = 0; index < columnSpec.length; index++) {
            String aligned = columnSpec[index];
            char firstChar = aligned.charAt(0);
            // The lookup string starts with a comma, so a match at index 0 does not count; because
            // split removed every comma, only '-', '<', '>' and '|' are taken as alignment.
            if (",-,<,>,|,".indexOf(firstChar) > 0) {
            	columnAlign[index] = firstChar;
                columnSpecs[index] = parseSpec(aligned.substring(1));
            } else {
                columnAlign[index] = ' ';
                columnSpecs[index] = parseSpec(aligned);
            }
        }
        // Marks the cached grid stale, since the column count shapes the grid.
        dirty = true;
    }
    
    /**
     * Parses rows exactly as setColumns parses columns, with the same exceptions, and also resets
     * percentTotal.
     */
    public void setRows(String rows) {
        String rowSpec[] = split(",", rows);
        percentTotal  = 0;
        rowSpecs   = new Object[rowSpec.length];
        rowAlign   = new char[rowSpec.length];
        for (int index = 0; index < rowSpec.length; index++) {
            String aligned = rowSpec[index];
            char firstChar = aligned.charAt(0);
            if (",-,<,>,|,".indexOf(firstChar) > 0) {
            	rowAlign[index] = firstChar;
                rowSpecs[index] = parseSpec(aligned.substring(1));
            } else {
                rowAlign[index] = ' ';
                rowSpecs[index] = parseSpec(aligned);
            }
        }
        // Row specs feed the calculator's measures, so the cache must be rebuilt.
        dirty = true;
    }
    
	/**
	 * Splits on a literal token without regular expressions and trims each piece; "a , b,c" gives
	 * "a", "b" and "c", and a trailing token yields a final empty string. Null input returns null,
	 * and an empty token returns the whole string as one piece.
	 */
	private static String[] split(String splitToken, String splitString) {
		if (splitString == null) {
			return null;
		}
		if (splitToken.equals("")) {
			return new String[] { splitString };
		}
		Vector result = new Vector();
		int fromIndex = 0;
		int foundIndex = 0;
		int splitLen = splitToken.length();
		// Each pass drops the text up to and including the token, so the search restarts at index
		// 0 of the shortened string and fromIndex stays 0.
		while ((foundIndex = splitString.indexOf(splitToken)) > -1) {
			result.addElement((splitString.substring(fromIndex, foundIndex)).trim());
			splitString = splitString.substring(foundIndex + splitLen, splitString.length());
		}
		result.addElement(splitString.trim());
		String retValue[] = new String[result.size()];
		result.copyInto(retValue);
		return retValue;
	}
    
    /**
     * Matching ignores case, and keywords come back as the String literals themselves, so widthOf
     * and heightOf can compare them with ==. "30%" yields Float 30.0 and adds to percentTotal, and
     * "120" yields Integer 120. Anything else, such as "wide" or a bare "%", throws
     * IllegalArgumentException.
     */
    private Object parseSpec(String definition) {
    	String parseString = definition.toLowerCase();
    	if (parseString.equals("preferred")) {
        	return "preferred";
        } else 
        if (parseString.equals("minimum")) {
        	return "minimum";
        } else 
        if (parseString.equals("maximum")) {
        	return "maximum";
        } else
        if (parseString.endsWith("%")) {
        	try {
        		float percent = Float.parseFloat(parseString.substring(0, parseString.length()-1));
        		// The total grows before the check, so the entry that crosses 100 is the one that
        		// fails; "60%,50%" fails on the second entry.
        		percentTotal += percent;
        		if (percentTotal > 100.0) {
        			throw new IllegalArgumentException("ERROR TabularLayout: sum of percentages over 100.");
        		}
        		return new Float(percent);
        	} catch (NumberFormatException  ignore) {
        		throw new IllegalArgumentException("ERROR TabularLayout: not a percentage value '"+parseString+"'.");
        	}
        } else {
        	try {
        		int pixels = Integer.parseInt(parseString);
        		return new Integer(pixels);
        	} catch (NumberFormatException  ignore) {
        		throw new IllegalArgumentException("ERROR TabularLayout: not a pixel value '"+parseString+"'.");
        	}
        }
    }
    
    /**
     * The grid is rebuilt from the container's child order, so the name is ignored and only the
     * cache is invalidated.
     */
    public void addLayoutComponent(String name, Component comp) {
        // NOP Grid is extracted from Layout during Layout operation.
        dirty = true; // invalidate cache
    }
    
    public void removeLayoutComponent(Component comp) {
        // NOP Grid is extracted from Layout during Layout operation.
        dirty = true; // invalidate cache
    }

    /**
     * Held under the AWT tree lock so the child list cannot change while the grid is built and
     * measured.
     */
    public Dimension preferredLayoutSize(Container container) {
        synchronized (container.getTreeLock()) {
            return computeSize(container, SizeCalculator.modePreferred);
        }
    }

    public Dimension minimumLayoutSize(Container container) {
        synchronized (container.getTreeLock()) {
            return computeSize(container, SizeCalculator.modeMinimum);
        }
    }
    
    public void addLayoutComponent(Component comp, Object constraints) {
        dirty = true; // invalidate cache
    }

    public Dimension maximumLayoutSize(Container container) {
        synchronized (container.getTreeLock()) {
            return computeSize(container, SizeCalculator.modeMaximum);
        }
    }

    /**
    * Alignment is not supported; always 0.
    * @param target the target container
    */
    public float getLayoutAlignmentX(Container target) {return 0.0f;}

    /**
    * Alignment is not supported; always 0.
    * @param target the target container
    */
    public float getLayoutAlignmentY(Container target) {return 0.0f;}
    
    public void invalidateLayout(Container target) {
        dirty = true; // invalidate cache
    }
    
    private Dimension computeSize(Container  container, int mode) {
        // The size calculator is cached for the last container only.
        return computeSizeFrom(getSizer(container), container, mode);
    }
    
    /**
     * Wraps the calculator's grid size with margins and insets. A 200x100 grid with 2-pixel insets
     * on every side and no margins reports 204x104. A mode other than the three constants throws
     * IllegalArgumentException.
     */
    private Dimension computeSizeFrom(SizeCalculator sizer, Container container, int mode) {
        Dimension retval;
        if (mode == SizeCalculator.modePreferred) {
            retval = sizer.preferredSize();
        } else 
        if (mode == SizeCalculator.modeMinimum) {
            retval = sizer.minimumSize();
        } else 
        if (mode == SizeCalculator.modeMaximum) {
            // The grid is laid out in whatever space it gets, so the maximum is left open, as for
            // a container whose layout sets no maximum.
            retval = new Dimension(Short.MAX_VALUE, Short.MAX_VALUE);
        } else {
            throw new IllegalArgumentException("Bad mode.");
        }
        Insets insets = container.getInsets();
        return new Dimension(insets.left + (retval.width + 2 * hMargin) + insets.right,
                             insets.top + (retval.height + 2 * vMargin) + insets.bottom);
    }

    /**
     * Returns the column's percentage, or -1 when its spec is not a Float. The index check runs
     * first, so columns past the declared specs never count as percentage columns, even though
     * specAt would reuse the last spec.
     */
    private float columnPercent(int index) {
        if (index >= columnSpecs.length) {
            return -1;
        }
        Object column = specAt(columnSpecs, index);
        if (column == null) {
            return -1;
        }
        if (column instanceof Float) {
            return ((Float)column).floatValue();
        } else {
            return -1;
        }
    }

    /**
     * Row counterpart of columnPercent, with the same -1 result for rows past the declared specs.
     */
    private float rowPercent(int index) {
        if (index >= rowSpecs.length) {
            return -1;
        }
        Object row = specAt(rowSpecs, index);
        if (row == null) {
            return -1;
        }
        if (row instanceof Float) {
            return ((Float)row).floatValue();
        } else {
            return -1;
        }
    }
    
    /**
     * Sums the preferred widths of all non-percentage columns, without gaps. layoutContainer
     * subtracts this sum and the gap total from the fitted width to get the pixels that percentage
     * columns share.
     */
    private int fixedWidth(SizeCalculator sizer, Component [][] componentRows, int mode) {
        int retval = 0;
        Dimension cell = new Dimension();
        for (int index = 0; index < columnSpecs.length; index++) {
            if (! (columnSpecs[index] instanceof Float)) {
                sizer.columnSize(index,mode, cell);
                retval += cell.width;
            }
        }
        return retval;
    }
    
    /**
     * Row counterpart of fixedWidth: preferred heights of non-percentage rows, without gaps.
     */
    private int fixedHeight(SizeCalculator sizer, Component [][] componentRows, int mode) {
        int retval = 0;
        Dimension cell = new Dimension();
        for (int index = 0; index < rowSpecs.length; index++) {
            if (! (rowSpecs[index] instanceof Float)) {
                sizer.rowSize(index,mode, cell);
                retval += cell.height;
            }
        }
        return retval;
    }
    
    /**
     * Places all components of the grid into the container.
     */
    public void layoutContainer(Container parent) {
        // Steps, in order: build the grid, fit the preferred size into the container, size every
        // column and row, place the rows top to bottom and each row left to right, then shift
        // everything by the leftover space.
        synchronized (parent.getTreeLock()) {
        	// Calculate total elements of layout.
        	Component [][] componentRows = buildGrid(parent);
        	SizeCalculator sizer = getSizer(parent);
        	// Preferred size of the complete container.
        	Dimension   preferred = preferredLayoutSize(parent);
        	// fitted is the space the grid may use. On an axis with percentage specs it is the
        	// container's inner size; otherwise it is the smaller of the inner size and the
        	// preferred size.
        	Dimension   fitted    = sizer.fitSize(parent, preferred);
        	Insets      insets    = parent.getInsets();
        	int         rightX    = 0;
        	int         lastY     = 0;
        	// space usable for components
        	int usableWidth       = preferred.width  - 2 * hMargin - insets.left - insets.right;
        	int usableHeight      = preferred.height - 2 * vMargin - insets.top  - insets.bottom;
            Dimension   cell      = new Dimension();
            // Holds only the summed gaps between columns and rows.
            Dimension   fixed     = sizer.fixedSize(); // space taken by gaps
        	double widthSpace     = 1.0;
        	double heightSpace    = 1.0;
           	int    hgapPixels     = hgap; 
           	int    vgapPixels     = vgap; 
        	// allocate width into columns
        	if (usableWidth == fitted.width) {
        		// Exactly the fitted size
        		widthSpace     = 1.0;
        		hgapPixels     = hgap;
        	} else 
        	if (usableWidth <= fitted.width) {
        		widthSpace     = 1.0;
        	} else {
        		// More space needed than available: shrink columns proportionally.
        		widthSpace     = (double) fitted.width / usableWidth ;
        	}
        	// Calculate size of usable components columns - without percentage columns
        	int widthPixels         = fitted.width - fixedWidth(sizer, componentRows, SizeCalculator.modePreferred) - fixed.width;
        	int[] columnWidth       = new int[columnSpecs.length];
        	
        	// fillup columns
        	for (int index  = 0; index < columnSpecs.length; index++) {
        		sizer.columnSize(index, SizeCalculator.modePreferred, cell);
        		int columnLength = cell.width;
        		if (widthSpace == 1.0) {
        			columnWidth[index] = columnLength; 
        		} else {
        			// size of component
        			columnWidth[index] = (int) (columnLength * widthSpace); // numberCast is OK.
        			// but not below the minimum size
        			sizer.columnSize(index, SizeCalculator.modeMinimum, cell); 
        			columnLength   = cell.width;
        			columnWidth    [index] = maxInt (columnWidth[index], columnLength); 
        		}
        	}

        	// Calculate size of usable components rows - without percentage rows
        	if (usableHeight <= fitted.height) {
        		heightSpace    = 1.0;
        	} else {
        		// More space needed than available: shrink rows proportionally.
        		heightSpace     = (double) fitted.height / usableHeight;
        	}
        	// Pixels shared by percentage rows, derived the same way as widthPixels.
        	int heightPixels       = fitted.height - fixedHeight(sizer, componentRows, SizeCalculator.modePreferred) - fixed.height;
        	int[] rowHeight       = new int[rowSpecs.length];
        	
        	// fillup rows
        	for (int index  = 0; index < rowSpecs.length; index++) {
        		// size of component
        		sizer.rowSize(index, SizeCalculator.modePreferred, cell);
        		int rowLength = cell.height;
        		if (heightSpace == 1.0) {
        			rowHeight[index] = rowLength; 
        		} else {
        			rowHeight [index] = (int) (rowLength * heightSpace); // numberCast is OK.
        			// but not below the minimum size
        			sizer.rowSize(index, SizeCalculator.modeMinimum, cell); 
        			rowLength  = cell.height;
        			rowHeight[index] = maxInt (rowHeight[index], rowLength); 
        		}
        	}
        	// Layout and place all components grid into container.
        	int rowsLength  = 0;
        	int rowOffset  = 0;
        	int rowHeightPixels     = 0;
        	int columnWidthPixels  = 0;

        	// Rows whose cells are all empty or hidden measure a preferred height of zero and take
        	// no space.
        	ROWS: for (int rowIndex  = 0; rowIndex < componentRows.length; rowIndex++) {
        		
        		sizer.rowSize(rowIndex, SizeCalculator.modePreferred, cell);
        		if (cell.height == 0) {
        			// Row not defined.
        			continue ROWS;
        		}
        		// calc total space for each row
        		int spaceHeight = cell.height;
        		// distribute percentage.
        		float percent = rowPercent(rowIndex);
        		// Percentage rows take their share of heightPixels. For example, 300 and 25% give
        		// (int)(75 + 0.5) = 75. rowHeight has one entry per row spec, so grid rows beyond
        		// the spec list keep the preferred height measured above.
        		if (percent >= 0) {
        			// If defined as percentage, round.
        			spaceHeight = (int) ((heightPixels * percent / 100.0) + 0.5) ; // round
        		} else 
        		if (rowIndex < rowHeight.length) {
        			spaceHeight = rowHeight[rowIndex];
        		} // otherwise the preferred height of the row

        		if (spaceHeight <= 0) {
        			// no space used on this row, skip to next row
        			continue ROWS; // outer loop
        		}
        		// rowOffset is the running y offset; the vertical gap goes only between placed rows.
        		if (rowOffset > 0) { 
        			rowOffset += vgapPixels;
        		}
        		int columnOffset      = 0;
        		COLUMN: for (int columnIndex  = 0; columnIndex < columnSpecs.length; columnIndex++) {
        			// Hidden components and empty cells are skipped without advancing
        			// columnOffset, so the next visible cell in the row moves left into their
        			// space.
        			Component component = componentRows[rowIndex][columnIndex];
        			if (component == null || ! component.isVisible()) {
        				// Empty cell, skip.
        				continue COLUMN;
        			}
        			sizer.columnSize(columnIndex, SizeCalculator.modePreferred, cell);
        			if (cell.width == 0) {
        				// Column not defined, skip.
        				continue COLUMN;
        			}
        			// calc total space for each column
        			int spaceWidth = cell.width;
        			// distribute percentage.
        			percent = columnPercent(columnIndex);
        			// Percentage columns take their share of widthPixels, rounded the same way as
        			// rows.
        			if (percent >= 0) {
        				// If defined as percentage, round.
        				spaceWidth = (int) ((widthPixels * percent / 100.0) + 0.5) ; // round
        			} else 
        			if (columnIndex < columnWidth.length) {
        				spaceWidth = columnWidth[columnIndex];
        			} // otherwise the preferred width of the column

        			if (spaceWidth <= 0) {
        				// no space used on this column, skip to next
        				continue COLUMN;
        			}
        			if (columnOffset > 0) {
        				columnOffset += hgapPixels;
        			}

        			// Filler cells are hidden and zeroed so they show nothing. Once hidden, they
        			// count as empty in later measuring, and this loop skips them unless something
        			// shows them again.
        			if (component instanceof BaseComponent) {
        				// Filler of a span: the spanning component was already placed.
        				component.setVisible(false);
        				component.setBounds(0,0,0,0);
        			} else {
        				// sum up the widths and gaps of all following spanned cells
        				int spanWidth = 0;
        				// Fillers to the right widen this cell: two filler columns of 60 with hgap
        				// 5 add 130. Their widths come from columnWidth, which holds either the
        				// scaled preferred width or the value stored by an earlier row for that
        				// column.
        				for (int columnSearchIndex = columnIndex + 1; 
        				          columnSearchIndex < columnSpecs.length; 
        				          columnSearchIndex++)  {
        					if (componentRows[rowIndex][columnSearchIndex] instanceof BaseComponent) {
        						spanWidth += columnWidth[columnSearchIndex] + hgapPixels;
        					} else { 
        						break;
        					}
        				}
        				// create target rectangle.
        				sizer.cellSize(rowIndex, columnIndex, SizeCalculator.modePreferred, cell);
        				placeComponent(component, rowIndex, columnIndex, cell,  
        							columnOffset + insets.left + hMargin, 
        							rowOffset    + insets.top  + vMargin, 
        							spaceWidth + spanWidth, spaceHeight);
        			}
        			// Space is placed.
        			columnOffset      += spaceWidth;
        			rightX             = Math.max(rightX, columnOffset);
        			// Replaces the computed width with the width actually used, which span sums in
        			// later rows then read.
        			columnWidth[columnIndex] = spaceWidth; // makes data available
        		}
        		// move down, ready for next row placement
        		rowOffset += spaceHeight;
        		lastY      = Math.max(lastY, rowOffset);
        	}
        	
			// Space left for alignment of the whole grid.
			int unusedLengthRight = fitted.width - rightX;
			int unusedLengthLast  = fitted.height - lastY;
			if (unusedLengthLast > 0 || unusedLengthRight > 0) {
				int horizontalShift = (int) (unusedLengthRight * parent.getAlignmentX());
				int verticalShift  = (int) (unusedLengthLast  * parent.getAlignmentY());
				ROWS: for (int rowIndex = 0; rowIndex < componentRows.length; rowIndex++) {
					COLUMN: for (int columnIndex  = 0; columnIndex < columnSpecs.length; columnIndex++) {	
						Component component = componentRows[rowIndex][columnIndex];
						// Only null cells are skipped here, so hidden components and fillers are
						// moved too.
						if (component == null) {
							continue COLUMN;
						}
						component.setLocation(
							component.getX() + horizontalShift,
							component.getY() + verticalShift
						);
					}
				}
			}
        }
    }

	/**
	 * Positions one component inside its cell space, axis by axis. '-' uses the component's own
	 * alignment, '<' the start, '|' the centre and '>' the end; with these the component keeps its
	 * measured size when that is smaller than the space. With no alignment character the component
	 * fills the space, and it is narrowed and centred only when an explicitly set maximum is
	 * smaller.
	 */
	private void placeComponent(Component component, int rowIndex, int columnIndex, Dimension compSize, 
    		int x, int y, int width, int height) {

		// Only a maximum set explicitly on a JComponent limits the size; other components either
		// fill the space or take their measured size.
		boolean       maxSet  = component instanceof JComponent ? ((JComponent)component).isMaximumSizeSet() : false;
		Dimension     maximum = component.getMaximumSize();
		int           fixed;
		float         alignFactor;
		// Alignment comes from the column spec, and the last alignment is reused for columns past
		// the list.
		char columnAlignFactor = alignAt(columnAlign, columnIndex);
		if (columnAlignFactor == '-') {
			fixed       = 0;
			alignFactor = component.getAlignmentX();
		} else
		if (columnAlignFactor == '<') {
			fixed       = 0;
			alignFactor = 0.0f;
		} else
		if (columnAlignFactor == '|') {
			fixed       = 0;
			alignFactor = 0.5f;
		} else
		if (columnAlignFactor == '>') {
			fixed       = 0;
			alignFactor = 1.0f;
		} else {
			fixed       = 1;
			alignFactor = 0.5f;
		}
		if (fixed != 0) {
			// fill the cell, limited by a set maximum size
			if (maxSet) {
				if (maximum.width < width) {
					// The compound assignment truncates the float offset back to int: a 100-pixel
					// space with a 70-pixel maximum moves x by 15.
					x     += (width - maximum.width) * 0.5f; 
					width = maximum.width;
				} 
			}
		} else {
			// space share for this component.
			if (maxSet) {
				if (maximum.width < compSize.width) {
					compSize.width = maximum.width;
				}
			}
			if (compSize.width < width) {
				// Example: a space of 100, a measured width of 60 and '>' give factor 1.0, so x
				// moves by 40 and the width becomes 60.
				x += (width - compSize.width) * alignFactor;
				width = compSize.width;
			} else {
				// keep space width
			}
		}
		float         verticalAlignFactor;
		// Vertical placement follows the same rules, using the row's alignment character.
		char          rowAlignFactor = alignAt(rowAlign, rowIndex);
		if (rowAlignFactor == '-') {
			fixed        = 0;
			verticalAlignFactor = component.getAlignmentY();
		} else
		if (rowAlignFactor == '<') {
			fixed       = 0;
			verticalAlignFactor = 0.0f;
		} else
		if (rowAlignFactor == '|') {
			fixed       = 0;
			verticalAlignFactor = 0.5f;
		} else
		if (rowAlignFactor == '>') {
			fixed       = 0;
			verticalAlignFactor = 1.0f;
		} else {
			fixed       = 1;
			verticalAlignFactor = 0.5f;
		}
		if (fixed != 0) {
			// fill the cell, limited by a set maximum size
			if (maxSet) {
				if (maximum.height < height) {
					y     += (height - maximum.height) * 0.5f; 
					height = maximum.height;
				} 
			}
		} else {
			if (maxSet) {
				if (maximum.height < compSize.height) {
					compSize.height = maximum.height;
				}
			}
			if (compSize.height < height) {
				// Example: a row height of 50, a measured height of 20 and '|' give factor 0.5, so
				// y moves down by 15.
				y += (height - compSize.height) * verticalAlignFactor;
				height = compSize.height;
			} else {
				// keep rowHeight height
			}
		}
		component.setBounds(x, y,  width, height);
	}

	/**
	 * Returns the cached calculator while the grid-shaping state is unchanged; otherwise it builds
	 * the grid and a new calculator over it. The staleness test must run before buildGrid, because
	 * buildGrid clears dirty and cachedSizer.
	 */
	private synchronized SizeCalculator getSizer(Container container) {
		int compCount   = container.getComponentCount();
	    int columnCount = columnSpecs.length;
        if (cachedSizer == null || dirty 
        		|| cachedContainer != container 
    			|| cachedCount != compCount 
        		|| cachedColumns != columnCount) 
        {
            Component [][] componentRows = buildGrid(container);
            SizeCalculator sizer = new SizeCalculator(
                                componentRows, 
                                componentRows.length, 
                                columnSpecs.length);
            cachedSizer = sizer;
            return sizer;
        } else {
            return cachedSizer;
        }
	}
	
	/**
	 * Builds the cell array from the children in container order, row by row, and caches it keyed
	 * on container, child count and column count, clearing dirty. Example with 3 columns: children
	 * A, P (Paintable) and B give row 0 as A, P, filler and row 1 as B, null, null.
	 */
	private synchronized Component [][] buildGrid(Container container) {
		int compCount   = container.getComponentCount();
	    int columnCount  = columnSpecs.length;
	    if (cachedGrid == null || dirty 
			|| cachedContainer != container 
			|| cachedCount   != compCount
			|| cachedColumns != columnCount) {
			cachedSizer = null;
			// count the cells including the fillers behind spans
			int componentCounter = compCount;
			int columnCounter = 0;
			for (int currentCount = 0; currentCount < compCount; currentCount++) {
				Component component = container.getComponent(currentCount);
				if (component instanceof Paintable) {
					// a span fills the rest of its row
					int columnFutures = columnCount - (columnCounter + 1);
					componentCounter += columnFutures;
					columnCounter    += columnFutures;
				}
				// With zero columns this modulo throws ArithmeticException as soon as there is a
				// child.
				columnCounter = (columnCounter + 1) % columnCount;
			}
			// Create grid.
			int rowCount = (componentCounter + columnSpecs.length) / columnSpecs.length;
			Component [][] componentRows = new Component [rowCount][columnCount];
			int current = 0;
			Component       component  = null;
			boolean nullAttached = false;
			ROWS: for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
				nullAttached = false;
				COLUMN: for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
					// fill the rest of a row behind a span
					if (nullAttached) {
						componentRows [rowIndex][columnIndex]  = new BaseComponent();
					} else if (current < compCount) {
						component = container.getComponent(current++);
						componentRows [rowIndex][columnIndex] = component;
						
						if (component instanceof Paintable) {
							// Expand a span-cell to the rest of the line.
							nullAttached = true;
						}
					} else {
						// no components left
						componentRows [rowIndex][columnIndex] = null;
					}
				}
			}
			cachedContainer  = container;
			cachedCount      = compCount;
			cachedColumns    = columnCount;
			cachedGrid       = componentRows;
			dirty = false;
			return  componentRows;
	    } else {
	        return cachedGrid;
	    }		
	}

    private static final int maxInt (int a, int b) {
    	return (a > b) ? a : b;
    }

    /**
     * Returns the spec at an index, reusing the last spec for indexes past the list and
     * "preferred" when none is declared; with specs "100, preferred" the fifth column is
     * "preferred".
     */
    private static final Object specAt(Object []specs, int index) {
        final int length = specs.length;
        if (length == 0) {
            return "preferred"; // default: preferred
        } else if (index < length) {
            return specs[index];
        } else {
            return specs[length-1];
        }
    }

    /**
     * Same lookup as specAt for alignment, where ' ' means fill the cell.
     */
    private static final char alignAt(char []aligns, int index) {
        final int length = aligns.length;
        if (length == 0) {
            return ' '; // default: fill
        } else if (index < length) {
            return aligns[index];
        } else {
            return aligns[length-1];
        }
    }

    /**
     * Measures a fixed cell array: cell, column, row and whole-grid sizes in preferred or minimum
     * mode. Whole-grid sizes are cached in the instance, so a calculator is valid only for the
     * grid and specs it was built from; getSizer replaces it when either changes.
     */
    private final class SizeCalculator {
        private static final int modePreferred = 1;
        private static final int modeMinimum = 2;
        private static final int modeMaximum = 3;
        private final Component[][] cells;
        private final int rowCount;
        private final int columnCount;
        private final int stretched = 0;
        private final int notStretched = 1;
        /**
         * stretched marks an axis that has percentage specs; fitSize then gives that axis all the
         * available space.
         */
        private int stretchX = stretched;
        private int stretchY = notStretched;
        /**
         * fixedCache holds only the gap totals and is filled by preferredSize.
         */
        private Dimension fixedCache = null;
        private Dimension preferredCache  = null;
        private Dimension minimumCache = null;
        private Dimension spareSize = null;

        public SizeCalculator(Component[][] cells, int rowCount, int columnCount) {
            this.cells = cells;
            this.rowCount = rowCount;
            this.columnCount = columnCount;
            // The percentage check reads the outer columnSpecs and rowSpecs, so the stretch choice
            // is fixed when the calculator is built.
            this.stretchX = hasPercentColumns()
                            ? stretched
                            : notStretched;
            this.stretchY = hasPercentRows()
                            ? stretched
                            : notStretched;
        }
        
        
	/**
	 * Example: a 300-wide container with 10-pixel side insets and no margins has an inner width of
	 * 280. Without percentage columns, a preferred width of 200 yields 200; with them, 280.
	 */
	private Dimension fitSize(Container container, Dimension preferred) {
		Insets insets = container.getInsets();
        int innerWidth = (container.getWidth() - (insets.left + insets.right)) - 2 * hMargin;
        int width = (stretchX == stretched) ? innerWidth 
                    : ((preferred.width < innerWidth) ? preferred.width : innerWidth);
        int innerHeight = (container.getHeight() - (insets.top + insets.bottom)) - 2 * vMargin;
        int height = (stretchY == stretched) ? innerHeight
                    : ((preferred.height < innerHeight) ? preferred.height : innerHeight);
        return new Dimension(width, height);
	}
	
	/**
	 * Computes the size of a column: the widest cell and the
	 * summed heights of its cells.
	 */
        public void columnSize(int columnIndex, int mode, Dimension dim) {
            if (columnIndex > columnSpecs.length) {
                throw new IllegalArgumentException("Columnnumber too high '"+columnIndex+"'.");
            }

            int width = 0;
            int height = 0;
            // Compute width as maximum of all non-null cells.
            // Compute height as sum of all non-null cells.
            for (int line  =0; line  < cells.length; line++) {
                if (cellSize(line, columnIndex, mode, dim)) {
                    width  = Math.max(width, dim.width);
                    if (height >0 && dim.height > 0) {
                        height +=vgap;
                    }
                    height += dim.height;
                }
            }
            dim.width = width;
            dim.height = height;
        }

	/**
	 * Row width sums the cell widths, with hgap between non-zero ones. Cells in rows with spans
	 * report width 0, so such rows measure 0 wide here and widestRow accounts for them.
	 */
	public void rowSize(int rowIndex, int mode, Dimension dim) {
	    if (cells.length < rowIndex) {
	        throw new IllegalArgumentException("Rownumber too high '"+rowIndex+"'.");
	    }
	    
	    int width = 0;
            int height = 0;
        // Compute width as sum of all non-null cells.
        // Compute height as maximum of all non-null cells.
	    for (int column  =0; column  < columnSpecs.length; column++) {
            if (cellSize(rowIndex, column, mode, dim)) {
                height = Math.max(height, dim.height);
                if (width >0 && dim.width > 0) {
                    width += hgap;
                }
                width += dim.width;
            }
	    }
        dim.width = width;
        dim.height = height;
        }

        /**
         * Relies on preferredSize to fill fixedCache, so the first call computes the full
         * preferred size.
         */
        public Dimension fixedSize() {
            if (fixedCache == null) {
                preferredSize();
            }
            return fixedCache;
        }

        /**
         * Example: column widths 50, 0 and 70 with hgap 5 give width 125 and fixedCache width 5.
         * The result is then widened to the widest span row if that is larger.
         */
        public Dimension preferredSize() {
            if (preferredCache == null) {
                Dimension sizeRow;
                
                preferredCache = new Dimension();
                // sum of the gaps only
                fixedCache     = new Dimension();
                sizeRow = new Dimension();
                for (int index = 0; index < columnCount; index++) {
                    columnSize(index, modePreferred, sizeRow);
                    if (preferredCache.width > 0 && sizeRow.width > 0) {
                        preferredCache.width += hgap;
                        fixedCache.width += hgap;
                    }
                    preferredCache.width  += sizeRow.width;
                }
                for (int index = 0; index < rowCount; index++) {
                    rowSize(index, modePreferred, sizeRow);
                    if (preferredCache.height > 0 && sizeRow.height > 0) {
                        preferredCache.height += vgap;
                        fixedCache.height += vgap;
                    }
                    preferredCache.height += sizeRow.height;
                }
                int widthRow = widestRow(modePreferred);
                if (widthRow  > preferredCache.width) {
                    preferredCache.width  = widthRow;
                }
            }
            return preferredCache;
        }
        

        /**
         * Same summing as preferredSize in minimum mode, without recording gap totals.
         */
        public Dimension minimumSize() {
            if (minimumCache == null) {
                Dimension sizeRow;
                
                minimumCache = new Dimension();
                sizeRow = new Dimension();
                for (int index = 0; index < columnCount; index++) {
                    columnSize(index, modeMinimum, sizeRow);
                    if (minimumCache.width > 0 && sizeRow.width > 0) {
                        minimumCache.width += hgap;
                    }
                    minimumCache.width  += sizeRow.width;
                }
                for (int index = 0; index < rowCount; index++) {
                    rowSize(index, modeMinimum, sizeRow);
                    if (minimumCache.height > 0 && sizeRow.height > 0) {
                        minimumCache.height += vgap;
                    }
                    minimumCache.height += sizeRow.height;
                }
                int widthRow = widestRow(modeMinimum);
                if (widthRow  > minimumCache.width) {
                    minimumCache.width  = widthRow;
                }
            }
            return minimumCache;
        }
        
        /**
         * A row counts as a span row when it holds a BaseComponent filler.
         */
        private boolean rowHasSpan(int row) {
            for (int column  =0; column  < cells[row].length; column++) {
                if (cells[row][column] instanceof BaseComponent) {
                    return true;
                }
            }
            return false;
        }
        
        /**
         * For each span row, sums every cell's width under its column spec, without gaps, and
         * returns the largest sum, or 0 when no row has a span.
         */
        private int widestRow(int mode) {
            int maxWidth = 0;
            for (int row = 0; row < cells.length; row++) {
                    if (rowHasSpan(row)) {
                            int rowWidth  = 0;
                            // row has span, then try this.
                            for (int column = 0; column < cells[row].length; column++) {
                                    rowWidth += widthOf( 
                                            cells[row][column], 
                                            specAt(columnSpecs, column), 
                                            mode);
                            }
                            if (maxWidth < rowWidth ) {
                                    maxWidth = rowWidth;
                            }
                    }
            }
            return maxWidth;
        }
        
		/**
		 * Fills dimension and returns whether the cell holds a visible component; empty or hidden
		 * cells report 0x0 and false. Indexes outside the grid throw IllegalArgumentException.
		 */
		private boolean cellSize(int rowIndex, int columnIndex, int mode, Dimension dimension) {
	    if (rowIndex >= cells.length) {
	        throw new IllegalArgumentException("Rownumber '"+rowIndex+"' greater than record length "+cells.length+".");
	    }
	    if (columnIndex >= cells[rowIndex].length) {
	        throw new IllegalArgumentException("Columnnumber '"+columnIndex+"' greater than line length "+cells[rowIndex].length+".");
	    }
	    Component cell = cells[rowIndex][columnIndex];
        if (cell != null && cell.isVisible()) {
	       	if ((cell instanceof Paintable) || rowHasSpan(rowIndex)) {
	       		// spans and rows with spans do not count for the column width
	       		dimension.width  = 0;
	       	} else {
	       		dimension.width  = widthOf(cell, specAt(columnSpecs, columnIndex), mode);
	       	}
	       	dimension.height = heightOf(cell, specAt(rowSpecs, rowIndex), mode);
	        return true;
        } else {
            // Empty cell.
            dimension.width  = 0;
            dimension.height = 0;
            return false;
        }
    }

	 /**
	  * Resolves a component's width for a column spec and mode. The maximum defaults to 999999
	  * unless it is set on a JComponent, and it is raised to at least the preferred width; the
	  * minimum is lowered to at most the preferred width. Example: preferred 80, a set maximum of
	  * 100 and spec 120 give 100 in preferred mode; without a set maximum they give 120.
	  */
	 private int widthOf(Component cell, Object columnSpec, int mode) {
			if (columnSpec == null) {
				throw new RuntimeException("Bad column definition.");
			}
			boolean maxSet  = cell instanceof JComponent ? ((JComponent)cell).isMaximumSizeSet() : false;
		    Dimension maximum = cell.getMaximumSize();
		    Dimension minimum = cell.getMinimumSize();
		    Dimension preferred = cell.getPreferredSize();
		    
			int currentWidth = 0;
			int maxWidth = 999999;
		    int minWidth = 0;

		    if (maximum != null && maxSet) {
		      maxWidth = maximum.width;
		    }
		    if (minimum != null) {
		      minWidth = minimum.width;
		    }
		    if (preferred != null) {
		    		currentWidth = preferred.width;
		    }
		    if (maxWidth < currentWidth) {
		    		maxWidth = currentWidth;
		    }
		    if (minWidth > currentWidth ) {
		    		minWidth = currentWidth;
		    }
		    int retval = currentWidth;
			// In minimum mode the result is the smallest of the preferred, minimum and maximum
			// widths.
			if (mode == modeMinimum)  {
				if (retval > minWidth) {
					retval = minWidth;
				}
				if (retval > maxWidth) {
					retval = maxWidth;
				}
			}
			if (minWidth > maxWidth) {
				minWidth = maxWidth;
			}
			if (currentWidth > maxWidth) {
				currentWidth = maxWidth;
			}
			// The == comparison matches the literals stored by parseSpec or returned by specAt. In
			// minimum mode a keyword column reports retval; in preferred mode it reports the
			// preferred width.
			if (columnSpec instanceof String) {
				String fixes = (String)columnSpec;
				if (mode == modeMinimum)  {
						return retval;
				} else
				if (fixes == "preferred" || mode == modePreferred)  {
						return currentWidth;
				} else
				if (fixes == "minimum" || mode == modeMinimum)  {
						return minWidth;
				} else
				if (fixes == "maximum" || mode == modeMaximum)  {
						return maxWidth;
				}
			}
			// In minimum mode a pixel column reports the smaller of retval and the pixel value;
			// otherwise it reports the pixel value, capped by maxWidth.
			if (columnSpec instanceof Integer) {
				int pixels = ((Integer)columnSpec).intValue();
				if (mode == modeMinimum)  {
					return (retval < pixels) ? retval : pixels;
				} else
				if (mode == modeMaximum)  {
					return (maxWidth < pixels) ? maxWidth : pixels;
				} else {
					// Generic Integer.
				return (maxWidth < pixels) ? maxWidth : pixels;
				}
			}
			// Percentage columns report their measured width here; their real share is assigned in
			// layoutContainer.
			if (columnSpec instanceof Float) {
				// Indicates this is a percentage.
				// Percentages are distributed during layout.
				return retval;
			}
			throw new RuntimeException("Unknown column definition.");
	    }
	    
		/**
		 * Resolves heights against row specs by the same rules widthOf applies to widths,
		 * including the 999999 default maximum.
		 */
		private int heightOf(Component cell, Object rowSpec, int mode) {
			if (rowSpec == null) {
				throw new RuntimeException("Bad row definition.");
			}
			// As for columns, only an explicitly set maximum caps the height.
			boolean maxSet  = cell instanceof JComponent ? ((JComponent)cell).isMaximumSizeSet() : false;
		    Dimension maximum = cell.getMaximumSize();
		    Dimension minimum = cell.getMinimumSize();
		    Dimension preferred = cell.getPreferredSize();
		    
			int currentHeight = 0;
			int maxHeight = 999999;
		    int minHeight = 0;

		    if (maximum != null && maxSet) {
		      	maxHeight = maximum.height;
		    }
		    if (minimum != null) {
		      	minHeight = minimum.height;
		    }
		    if (preferred != null) {
		    		currentHeight = preferred.height;
		    }
		    if (maxHeight < currentHeight) {
		    		maxHeight = currentHeight;
		    }
		    if (minHeight > currentHeight ) {
		    		minHeight = currentHeight;
		    }
		    int retval = currentHeight;
			if (mode == modeMinimum)  {
				if (retval > minHeight) {
					retval = minHeight;
				}
				if (retval > maxHeight) {
					retval = maxHeight;
				}
			}
			if (minHeight > maxHeight) {
				minHeight = maxHeight;
			}
			if (currentHeight > maxHeight) {
				currentHeight = maxHeight;
			}
			if (rowSpec instanceof String) {
				String fixes = (String)rowSpec;
				if (mode == modeMinimum) {
					return retval;
				} else
				if (fixes == "preferred" || mode == modePreferred)  {
						return currentHeight;
				} else
				if (fixes == "minimum" || mode == modeMinimum)  {
						return minHeight;
				} else
				if (fixes == "maximum" || mode == modeMaximum)  {
						return maxHeight;
				}
			}
			if (rowSpec instanceof Integer) {
				int pixels = ((Integer)rowSpec).intValue();
				if (mode == modeMinimum) {
					return (retval < pixels) ? retval : pixels;
				} else
				if (mode == modeMaximum)  {
					return (maxHeight < pixels) ? maxHeight :pixels;
				} else {
					// Generic Integer Case.
					return (maxHeight < pixels) ? maxHeight : pixels;
				}
			}
			if (rowSpec instanceof Float) {
				// Indicates this is a percentage.
				// Percentages are distributed during layout.
				return retval;
			}
			throw new RuntimeException("Unknown row definition.");
	    }

	    /**
	     * Returns true as soon as any column spec is a Float percentage.
	     */
	    private boolean hasPercentColumns() {
			for (int index = 0; index < columnSpecs.length; index++) {
				if (columnSpecs[index] instanceof Float) {
					return true;
				}
			}
			return false;	    	
	    }
	    /**
	     * Returns true as soon as any row spec is a Float percentage.
	     */
	    private boolean hasPercentRows() {
			for (int index = 0; index < rowSpecs.length; index++) {
				if (rowSpecs[index] instanceof Float) {
					return true;
				}
			}
			return false;	    	
	    }
    }
}
