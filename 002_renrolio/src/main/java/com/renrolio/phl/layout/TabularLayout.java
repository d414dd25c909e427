/*
 * Lays out a container's children in a grid whose column widths and row heights come from
 * comma-separated entry strings, which setColumns and setRows parse into pixel, percentage or
 * keyword entries plus an optional alignment character. getComponentGrid pours the children row by
 * row into a two-dimensional array and pads the rest of a row after each Callback with Widget
 * placeholders. SizeCache measures every cell once in preferred, minimum and maximum terms and
 * derives column and row sizes from those measurements. The size queries and layoutContainer both
 * read these two caches, which are rebuilt only when layoutDirty is set or when the container, its
 * child count or the column count changes. layoutContainer shrinks columns proportionally when
 * space is short, sizes percentage columns from the width the fixed ones leave, fits each
 * component into its cell through placeComponent, and then shifts everything by the container's
 * alignment share of the unused space.
 */
package com.renrolio.phl.layout;

import com.renrolio.phl.ui.Widget;
import com.renrolio.phl.ui.Callback;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * TabularLayout arranges components in a table (grid).
 * Starting top left, it `pours' the components left to right, top to
 * bottom, into a grid.
 * The columns and rows are defined by comma separated definition strings
 * passed in to the constructor or later with setColumns() and setRows().
 * Each column or row entry can be an explicit pixel value, a percentage
 * value ending in "%", or one of "preferred", "minimum", "maximum", which
 * refers to the preferred/minimum/maximum size of the components.
 * The sum of all percentages must not exceed 100.
 * <p>
 * An entry may start with one of the characters '-', '<', '|' or '>' to
 * define the alignment of the components within their cells: '-' uses the
 * component's own alignment, '<' aligns left/top, '|' centers and '>'
 * aligns right/bottom. Without such a character the component fills its
 * cell up to its maximum size, if one is set.
 * <p>
 * A component implementing {@code Callback} ends its row: the remaining
 * cells of that row are filled with placeholders, and the callback
 * component is stretched over them.
 * <p>
 * Space left over in the container is distributed according to the
 * container's alignment.
 */
public class TabularLayout
        implements LayoutManager2 {
    private boolean firstReserved = false;
    private boolean secondReserved = false;
    /**
     * Gaps in pixels placed between adjacent non-empty columns and rows; none goes before the
     * first or after the last.
     */
    private int hgap = 0;
    private int vgap = 0;
    /**
     * Padding inside the insets, counted on both sides: it is added twice to each size result and
     * subtracted twice from the space available in layoutContainer.
     */
    private int horizontalPadding = 0;
    private int verticalPadding = 0;
    /**
     * Running total of the percentage entries parsed so far; setColumns and setRows each reset it,
     * so columns and rows each have their own limit of 100.
     */
    private float percentSum = 0f;

    /**
     * One parsed entry per column: one of the keyword strings returned by parseSpec, an Integer
     * pixel width or a Float percentage. Its length is the grid's column count.
     */
    private Object[] columnSpecs = new Object[0];
    /**
     * Alignment character per column, or ' ' when the entry had none, which makes placeComponent
     * fill the cell.
     */
    private char[] columnAlignments = new char[0];
    /**
     * Row entries follow the same scheme, but rows past the last entry reuse that last entry
     * through rowSpecFor and rowAlignmentFor.
     */
    private Object[] rowSpecs = new Object[0];
    private char[] rowAlignments = new char[0];
    /**
     * When true, invisible components measure as 0 by 0, and rows whose preferred height is 0 are
     * skipped in layoutContainer, so they get no gap either.
     */
    private boolean skipInvisible = true;

    /**
     * Set by every change to the entries or the children; getComponentGrid clears it after
     * rebuilding the grid.
     */
    private boolean layoutDirty = true;
    /**
     * Key of the grid cache: the container, its child count and the column count at the time the
     * grid was built.
     */
    private Container cachedContainer = null;
    private Component[][] cachedComponents = null;
    private int cachedComponentCount = -1;
    private int cachedLength = -1;

    /**
     * Measurements for the cached grid; getComponentGrid sets it to null on a rebuild so that
     * getSizeCache builds a fresh one even though the dirty flag has already been cleared.
     */
    private SizeCache sizeCache = null;

    /**
     * Uses 5-pixel gaps and a single "preferred" row entry, which rowSpecFor applies to every row.
     */
    public TabularLayout(String columns) {
        this(5, 5, columns, "preferred");
    }

    public TabularLayout(int hgap, int vgap, String columns) {
        this(hgap, vgap, columns, "preferred");
    }

    /**
     * setColumns runs first and leaves at least one column entry when it succeeds, which
     * getComponentGrid relies on when it divides by the column count.
     */
    public TabularLayout(int hgap, int vgap, String columns, String rows) {
        this.hgap = hgap;
        this.vgap = vgap;
        setColumns(columns);
        setRows(rows);
    }

    /**
     * Example: "<100, 30%, preferred" gives a left-aligned 100-pixel column, a 30 percent column
     * and a filling column sized to its widest preferred cell. Each trimmed entry must be
     * non-empty, because charAt(0) throws on an empty one such as the middle of "a,,b"; a parse
     * error leaves the new arrays only partly filled.
     */
    public void setColumns(String columns) {
        String[] specs = split(",", columns);

        percentSum = 0f;
        this.columnSpecs = new Object[specs.length];
        this.columnAlignments = new char[specs.length];
        char align;

        for (int i = 0; i < specs.length; i++) {
            String spec = specs[i];
            align = spec.charAt(0);
            // The search string has a comma at index 0, so only '-', '<', '>' and '|' give a
            // positive index; an entry cannot start with a comma because the text was already
            // split on commas.
            if (",-,<,>,|,".indexOf(align) > 0) {              //is alignment definition
                this.columnAlignments[i] = align;
                this.columnSpecs[i] = parseSpec(spec.substring(1));
            } else {
                this.columnAlignments[i] = ' ';
                this.columnSpecs[i] = parseSpec(spec);
            }
        }
        // Marks the grid and size cache stale; the column count is also part of the cache key.
        layoutDirty = true;
    }

    /**
     * Rows are parsed like columns, and resetting percentSum here means row percentages are
     * checked against 100 separately from column percentages.
     */
    public void setRows(String rows) {
        String[] specs = split(",", rows);

        percentSum = 0f;
        this.rowSpecs = new Object[specs.length];
        this.rowAlignments = new char[specs.length];
        char align;

        for (int i = 0; i < specs.length; i++) {
            String spec = specs[i];
            align = spec.charAt(0);
            if (",-,<,>,|,".indexOf(align) > 0) {               //is alignment definition
                this.rowAlignments[i] = align;
                this.rowSpecs[i] = parseSpec(spec.substring(1));
            } else {
                this.rowAlignments[i] = ' ';
                this.rowSpecs[i] = parseSpec(spec);
            }
        }
        layoutDirty = true;
    }

    /**
     * Cuts text at each occurrence of the delimiter and trims every piece, so " 10 ,20%" yields
     * ["10", "20%"]. Empty text yields one empty element, and null text yields null.
     */
    private static String[] split(String delimiter, String text) {
        if (text == null)
            return null;
        //nix aufteilen also eins zurueck
        if (delimiter.equals(""))
            return new String[]{text};

        Vector vector = new Vector();
        int i = 1, n, j = delimiter.length();

        while ((n = text.indexOf(delimiter)) > -1) {
            vector.addElement(text.substring(0, n).trim());
            text = text.substring(n + j, text.length());
            i++;
        }
        vector.addElement(text.trim());

        String[] list = new String[vector.size()];
        vector.copyInto(list);
        return list;
    }

    /**
     * Rows beyond the defined entries reuse the last one; with rows "20,preferred", row 5 gets
     * "preferred".
     */
    private Object rowSpecFor(int number) {
        int rowNumber = number;
        if (rowNumber < rowSpecs.length) {
            return rowSpecs[rowNumber];
        }
        return rowSpecs[rowSpecs.length - 1];
    }

    /**
     * Same fallback to the last entry as rowSpecFor, so a row's alignment and size always come
     * from the same entry.
     */
    private char rowAlignmentFor(int number) {
        int rowNumber = number;
        if (rowNumber < rowAlignments.length) {
            return rowAlignments[rowNumber];
        }
        return rowAlignments[rowAlignments.length - 1];
    }

    /**
     * Lower-cases the entry and returns the string literals themselves for the three keywords,
     * which lets columnWidth and rowHeight compare them with ==. A trailing % gives a Float and
     * adds to percentSum; anything else must parse as an int pixel count.
     */
    private Object parseSpec(String arg) {
        arg = arg.toLowerCase();
        if (arg.equals("preferred")) {
            return "preferred";
        }
        if (arg.equals("minimum")) {
            return "minimum";
        }
        if (arg.equals("maximum")) {
            return "maximum";
        }
        if (arg.endsWith("%")) {
            try {
                float size = Float.parseFloat((arg.substring(0,
                        arg.length() - 1)));
                // Example: "60%,50%" passes the first entry with a sum of 60 and throws on the
                // second at 110. This IllegalArgumentException is not a NumberFormatException, so
                // the catch below lets it through unchanged.
                percentSum += size;
                if (percentSum > 100f) {
                    throw new IllegalArgumentException(
                            "ERROR TabularLayout: sum of percentages over 100.");
                }
                return new Float(size);
            } catch (NumberFormatException nfe) {
                throw new IllegalArgumentException(
                        "ERROR TabularLayout: not a percentage value '" + arg + "'.");
            }
        }
        // An entry left empty after stripping the alignment character, such as "<", fails here
        // with the pixel-value error.
        try {
            int size = Integer.parseInt(arg);
            return new Integer(size);
        } catch (NumberFormatException nfe) {
            throw new IllegalArgumentException(
                    "ERROR TabularLayout: not a pixel value '" + arg + "'.");
        }
    }

    /**
     * Adding and removing children only marks the caches stale; the grid is rebuilt on the next
     * size query or layout.
     */
    public void addLayoutComponent(String name, Component comp) {
        layoutDirty = true;
    }

    public void removeLayoutComponent(Component comp) {
        layoutDirty = true;
    }

    /**
     * Method codes used throughout: 1 means preferred, 2 minimum and 3 maximum.
     */
    public Dimension preferredLayoutSize(Container parent) {
        synchronized (parent.getTreeLock()) {
            return computeSize(parent, 1);
        }
    }

    public Dimension minimumLayoutSize(Container parent) {
        synchronized (parent.getTreeLock()) {
            return computeSize(parent, 2);
        }
    }

    public void addLayoutComponent(Component comp, Object constraints) {
        layoutDirty = true;
    }

    public Dimension maximumLayoutSize(Container parent) {
        synchronized (parent.getTreeLock()) {
            return computeSize(parent, 3);
        }
    }

    /**
     * The layout reports left and top alignment for both axes.
     */
    public float getLayoutAlignmentX(Container target) {
        return 0.0f;
    }

    public float getLayoutAlignmentY(Container target) {
        return 0.0f;
    }

    /**
     * Forces re-measuring on the next use, which picks up changed child sizes that the count-based
     * cache key alone would not notice.
     */
    public void invalidateLayout(Container target) {
        layoutDirty = true;
    }

    /**
     * Preferred size from a cache the caller already holds; layoutContainer calls this while
     * holding the same tree lock, which Java monitors allow a thread to take again.
     */
    private Dimension computeSizeLocked(SizeCache sizeCache, Container parent) {
        synchronized (parent.getTreeLock()) {
            return computeSizeFor(sizeCache, parent, 1);
        }
    }

    private Dimension computeSize(Container parent, int method) {
        SizeCache sizeCache = getSizeCache(parent);
        return computeSizeFor(sizeCache, parent, method);
    }

    /**
     * Adds the insets and both sides of the padding to the cached content size. A method code
     * other than 1 to 3 returns 0 by 0.
     */
    private Dimension computeSizeFor(SizeCache sizeCache, Container parent,
                                     int method) {
        Dimension dim = new Dimension();

        Insets insets = parent.getInsets();
        if (method == 1) {
            dim.width = sizeCache.prefWidth() + 2 * horizontalPadding +
                    insets.left + insets.right;
            dim.height = sizeCache.prefHeight() + 2 * verticalPadding +
                    insets.top + insets.bottom;

        } else if (method == 2) {
            dim.width = sizeCache.minWidth() + 2 * horizontalPadding +
                    insets.left + insets.right;
            dim.height = sizeCache.minHeight() + 2 * verticalPadding +
                    insets.top + insets.bottom;

        } else if (method == 3) {
            // The grid is laid out in whatever space it gets, so the maximum is left open, as for
            // a container whose layout sets no maximum.
            dim.width = Short.MAX_VALUE + 2 * horizontalPadding +
                    insets.left + insets.right;
            dim.height = Short.MAX_VALUE + 2 * verticalPadding +
                    insets.top + insets.bottom;
        }

        return dim;
    }

    //Result-Parameter:
    private boolean measureCell(Component[][] components, int row, int col,
                                int method, Dimension dim) {
        // Writes the cell's width and height for the given method into dim and returns whether the
        // cell holds a component that counts; empty cells, and hidden ones when skipInvisible is
        // set, measure 0 by 0 and return false. The range checks reject a grid whose shape does
        // not match the current entries.
        if (row >= components.length) {
            throw new IllegalArgumentException(
                    "FATAL TabularLayout: rownumber '" + row +
                            "' greater than record length " +
                            components.length + ".");
        }

        if (col >= components[row].length) {
            throw new IllegalArgumentException(
                    "FATAL TabularLayout: columnnumber '" + col +
                            "' greater than line length " +
                            components[row].length + ".");
        }

        Component comp = components[row][col];
        if (comp == null || (skipInvisible && !comp.isVisible())) {
            dim.width = 0;
            dim.height = 0;
            return false;
        }

        // A Callback measures 1 pixel wide for every method, so it adds almost nothing to its
        // column's width; its real width comes from being stretched over the placeholders in
        // layoutContainer.
        if (comp instanceof Callback) {
            //is CallBack
            dim.width = 1;
        } else {
            dim.width = columnWidth(comp, columnSpecs[col], method);
        }

        // Heights go through rowSpecFor, so rows past the defined entries are measured with the
        // last entry.
        dim.height = rowHeight(comp, rowSpecFor(row), method);

        return true;
    }

    /**
     * Width of one cell under one method. For keyword entries, method 1 returns the preferred
     * width and method 2 the reduced minimum; only method 3 looks at the keyword. Example with
     * preferred 80, minimum 30, no maximum set and entry "minimum": method 1 gives 80, method 2
     * gives 30 and method 3 gives 30.
     */
    private int columnWidth(Component comp, Object colSpec, int method) {
        if (colSpec == null) {
            throw new RuntimeException(
                    "FATAL TabularLayout: bad column definition.");
        }

        // Only a JComponent with an explicitly set maximum counts as capped. Without one, maxX is
        // still used by method 3 for pixel entries and by the "maximum" keyword, but it limits
        // nothing else.
        boolean maxSet = (comp instanceof JComponent) ?
                          ((JComponent) comp).isMaximumSizeSet() : false;
        int maxX = comp.getMaximumSize().width;
        int minX = comp.getMinimumSize().width;
        int prefX = comp.getPreferredSize().width;
        // oraciX starts at the preferred width and is lowered only for method 2, where it becomes
        // the smaller of preferred and minimum, further capped by a set maximum.
        int oraciX = prefX;
        if (method == 2) {
            if (oraciX > minX) {
                oraciX = minX;
            }
            if (maxSet && oraciX > maxX) {
                oraciX = maxX;
            }
        }
        if (maxSet && minX > maxX) {
            minX = maxX;
        }
        if (maxSet && prefX > maxX) {
            prefX = maxX;
        }

        if (colSpec instanceof String) {
            String opt = ((String) colSpec);
            if (method == 2) {
                return oraciX;
            } else if (opt == "preferred" || method == 1) {
                return prefX;
            } else if (opt == "minimum" || method == 2) {
                return minX;
            } else if (opt == "maximum" || method == 3) {
                return maxX;
            }
        }
        // Pixel entries: method 2 takes the smaller of the entry and oraciX, method 3 the smaller
        // of the entry and the maximum, and method 1 the entry itself, capped only by a set
        // maximum. Example with entry 100, preferred 80 and minimum 30: method 1 gives 100 and
        // method 2 gives 30.
        if (colSpec instanceof Integer) {
            int width = ((Integer) colSpec).intValue();
            if (method == 2) {
                return (oraciX < width) ? oraciX : width;
            } else if (method == 3) {
                return (maxX < width) ? maxX : width;
            } else {
                return (maxSet && maxX < width) ? maxX : width;
            }
        }
        // Percentage cells measure by their content; layoutContainer sizes them from the
        // percentage instead, but this measurement still counts in the container's size results
        // and in the shrink factor.
        if (colSpec instanceof Float) {
            return oraciX;
        }
        throw new RuntimeException(
                "FATAL TabularLayout: unknwon column definition.");
    }

    /**
     * Applies the columnWidth rules to heights, with the row entry chosen by rowSpecFor; Callback
     * components get no special height.
     */
    private int rowHeight(Component comp, Object rowSpec, int method) {
        if (rowSpec == null) {
            throw new RuntimeException(
                    "FATAL TabularLayout: bad row definition.");
        }

        boolean maxSet = (comp instanceof JComponent) ?
                ((JComponent) comp).isMaximumSizeSet() : false;

        int maxY = comp.getMaximumSize().height;
        int minY = comp.getMinimumSize().height;
        int prefY = comp.getPreferredSize().height;
        int oraciY = prefY;

        if (method == 2) {
            if (oraciY > minY) {
                oraciY = minY;
            }
            if (maxSet && oraciY > maxY) {
                oraciY = maxY;
            }
        }
        if (maxSet && minY > maxY) {
            minY = maxY;
        }
        if (maxSet && prefY > maxY) {
            prefY = maxY;
        }

        if (rowSpec instanceof String) {
            String opt = ((String) rowSpec);
            if (method == 2) {
                return oraciY;
            } else if (opt == "preferred" || method == 1) {
                return prefY;
            } else if (opt == "minimum" || method == 2) {
                return minY;
            } else if (opt == "maximum" || method == 3) {
                return maxY;
            }
        }
        if (rowSpec instanceof Integer) {
            int height = ((Integer) rowSpec).intValue();
            if (method == 2) {
                return (oraciY < height) ? oraciY : height;
            } else if (method == 3) {
                return (maxY < height) ? maxY : height;
            } else {
                return (maxSet && maxY < height) ? maxY : height;
            }
        }
        if (rowSpec instanceof Float) {
            return oraciY;
        }
        throw new RuntimeException(
                "FATAL TabularLayout: unknwon row definition.");
    }

    /**
     * Returns the column's percentage, or -1 for pixel and keyword columns; layoutContainer uses
     * this to choose between the percentage and the measured width.
     */
    private float columnPercent(Component[][] components, int row, int col) {
        Object colSpec = columnSpecs[col];
        if (colSpec == null) {
            return -1f;
        }
        if (colSpec instanceof Float) {
            return ((Float) colSpec).floatValue();
        }
        return -1f;
    }

    private boolean isPercentColumn(int col) {
        Object colSpec = columnSpecs[col];
        return (colSpec instanceof Float);
    }

    /**
     * Sums the chosen width of every non-percentage column, without gaps; layoutContainer
     * subtracts it from the available width to get the base that percentages divide. Example: 500
     * available, fixed columns of 100 and 80, and three columns with hgap 5 leave 500 - 180 - 10 =
     * 310.
     */
    private int totalSize(SizeCache sizeCache, Component[][] components,
                          int method) {
        //Componenten mit Prozent-Angabe ohne Breite berechnen...
        int size = 0;
        Dimension dim = new Dimension();
        for (int col = 0; col < columnSpecs.length; col++) {
            if (!isPercentColumn(col)) {
                if (method == 1) {
                    size += sizeCache.prefColumnWidth(col);
                } else if (method == 2) {
                    size += sizeCache.minColumnWidth(col);
                } else if (method == 3) {
                    size += sizeCache.maxColumnWidth(col);
                }
            }
        }
        return size;
    }

    /**
     * Holds the tree lock throughout: it fetches the grid and then the size cache, places rows top
     * to bottom and cells left to right, and finally applies the alignment offset.
     */
    public void layoutContainer(Container parent) {
        synchronized (parent.getTreeLock()) {

            Component[][] components = getComponentGrid(parent);
            SizeCache sizeCache = getSizeCache(parent);
            Insets insets = parent.getInsets();
            // Space for the grid inside the insets and the padding.
            int availableW = parent.getWidth() - (insets.left + insets.right) -
                    2 * horizontalPadding;
            int availableH = parent.getHeight() - (insets.top + insets.bottom) -
                    2 * verticalPadding;
            Dimension prefSize = computeSizeLocked(sizeCache, parent);

            double hMult = 1.0;
            int x = insets.left + horizontalPadding;
            int y = insets.top + verticalPadding;
            int totalW, totalH;

            totalH = prefSize.height;
            // The preferred size holds the insets and padding, which the available width leaves
            // out.
            totalW = prefSize.width - (insets.left + insets.right) - 2 * horizontalPadding;
            // When the preferred content is wider than the space, hMult scales the columns down.
            // Example: preferred content 600 and 450 available give hMult 0.75, so a 200-pixel
            // column becomes 150 unless its minimum width is larger.
            if (totalW <= availableW) {
                hMult = 1;
            } else {
                hMult = ((double) availableW) / totalW;
            }
            // Width shared out to percentage columns: the available width minus the fixed
            // preferred widths and the gaps between all columns. If it is negative, percentage
            // cells get widths of 0 or less and are skipped.
            int nonPercentSize = availableW - totalSize(sizeCache, components, 1) -
                    (columnSpecs.length - 1) * hgap;

            // Per-column width for this pass, seeded from the preferred widths; each placed cell
            // overwrites its entry with the width it actually got.
            int colWidth[] = new int[columnSpecs.length];
            for (int colNo = 0; colNo < columnSpecs.length; colNo++) {
                int w = sizeCache.prefColumnWidth(colNo);
                if (hMult == 1.0) {
                    colWidth[colNo] = w;
                } else {
                    colWidth[colNo] = (int) (w * hMult);
                    int mw = sizeCache.minColumnWidth(colNo);
                    colWidth[colNo] = max(colWidth[colNo], mw);
                }
            }

            int xEnd = insets.left + horizontalPadding;
            int yRest = availableH;
            boolean firstRow = true;
            Dimension cellSize = new Dimension();
            for (int rowNo = 0; rowNo < components.length; rowNo++) {
                // Rows take their preferred height without scaling, even when yRest goes negative.
                // With skipInvisible, a row whose cells are all empty or hidden, such as the
                // trailing row from getComponentGrid, is skipped and gets no gap.
                int rowHeight = sizeCache.prefRowHeight(rowNo);
                if (skipInvisible && rowHeight == 0) {
                    continue;
                }

                x = insets.left + horizontalPadding;
                if (!firstRow) {
                    y = (int) (y + vgap);
                    yRest = (int) (yRest - vgap);
                }
                firstRow = false;
                boolean firstCompInRow = true;
                for (int colNo = 0; colNo < columnSpecs.length; colNo++) {
                    Component comp = components[rowNo][colNo];
                    // Empty cells, like cells whose width comes out at 0 or less below, are passed
                    // over without a gap, so a column with nothing visible closes up.
                    if (comp == null) {
                        continue;
                    }
                    int compW;

                    float percent = columnPercent(components, rowNo, colNo);
                    if (percent >= 0f) {
                        // Example: with 310 pixels to share, a 50% column gets (int)(310 * 50 /
                        // 100.0 + 0.5) = 155.
                        compW = (int) ((nonPercentSize * percent) / 100.0 + 0.5);
                    } else {
                        compW = colWidth[colNo];
                    }
                    if (compW <= 0) {
                        continue;
                    }

                    // The gap goes before every placed cell except the first one in the row.
                    if (!firstCompInRow) {
                        x = (int) (x + hgap);
                    }
                    firstCompInRow = false;

                    boolean done = false;

                    // A Widget past column 0 is a placeholder from getComponentGrid. It is hidden
                    // and zeroed, and the nearest non-Widget cell to its left, normally the
                    // Callback that ended the row, is placed again at its current position with a
                    // width that spans every column up to this one. That cell was placed earlier
                    // in this same pass, so its getX and getY are current.
                    if (comp instanceof Widget) {
                        if (colNo > 0) {
                            // placeholder: stretch the nearest real component to its left instead
                            comp.setVisible(false);
                            comp.setBounds(0, 0, 0, 0);
                            done = true;
                            int cw = 0;
                            // cw adds each column to the left plus one gap. Example: a Callback of
                            // width 100 in column 0, a placeholder of width 80 and hgap 5 give cw
                            // = 105 and a stretched width of 185.
                            for (int i = colNo - 1; i >= 0; i--) {
                                cw += colWidth[i] + hgap;
                                Component compi = components[rowNo][i];
                                if (!(compi instanceof Widget)) {
                                    // placeComponent gets the placeholder's column and cell size,
                                    // so that column's alignment decides how the stretched
                                    // component sits.
                                    sizeCache.copyCellSize(cellSize, rowNo,
                                            colNo);
                                    placeComponent(compi, rowNo, colNo,
                                            cellSize,
                                            (int) compi.getX(),
                                            (int) compi.getY(),
                                            (int) (cw + compW), rowHeight);
                                    break;
                                }
                            }
                        }
                    }
                    if (!done) {
                        sizeCache.copyCellSize(cellSize, rowNo, colNo);
                        placeComponent(comp, rowNo, colNo, cellSize,
                                (int) x, (int) y,
                                (int) compW, rowHeight);
                    }
                    // x also advances for placeholders, so the cells that follow keep their column
                    // positions.
                    x = (int) (x + compW);

                    // Storing the width actually given lets a later placeholder in this row span
                    // the real widths, including those of percentage columns.
                    colWidth[colNo] = (int) (compW);
                }
                // xEnd keeps the right edge of the widest row for the unused-width calculation.
                if (xEnd < x) {
                    xEnd = (int) (x);
                }

                y = (int) (y + rowHeight);
                yRest = (int) (yRest - rowHeight);
            }

            // distribute the left over space according to the container's alignment
            int restH = yRest;
            // Each component moves by the unused space times the container's alignment. Example:
            // 100 spare pixels and an X alignment of 0.5 shift everything 50 pixels to the right.
            int restW = availableW - (xEnd - (insets.left + horizontalPadding));
            if (restH > 0 || restW > 0) {
                int offX = (int) ((restW) * parent.getAlignmentX());
                int offY = (int) ((restH) * parent.getAlignmentY());
                for (int rowNo = 0; rowNo < components.length; rowNo++) {
                    for (int colNo = 0; colNo < columnSpecs.length; colNo++) {
                        Component comp = components[rowNo][colNo];
                        if (comp == null) {
                            continue;
                        }
                        comp.setLocation(comp.getX() + offX,
                                comp.getY() + offY);
                    }
                }
            }
        }
    }


    /**
     * Fits comp into the cell (x, y, w, h) on each axis. With no alignment character it fills the
     * cell, except that a smaller, explicitly set maximum centers it at that maximum. With one, it
     * shrinks to its cached preferred size, capped by a set maximum, and is offset by the spare
     * space times the alignment factor. Example: a 200-pixel cell, preferred width 120 and '>'
     * give x + 80 and width 120. A component larger than its cell keeps the cell size, and
     * cellSize is overwritten.
     */
    private void placeComponent(Component comp, int row, int col,
                                Dimension cellSize,
                                int x, int y, int w, int h) {
        float al;
        boolean justifyX = false;
        boolean maxSet = (comp instanceof JComponent) ?
                         ((JComponent) comp).isMaximumSizeSet() : false;

        Dimension compMax = comp.getMaximumSize();

        char align = columnAlignments[col];
        if (align == '-') {
            justifyX = false;
            al = comp.getAlignmentX();
        } else {
            if (align == '<') {
                justifyX = false;
                al = 0.0f;
            } else if (align == '|') {
                justifyX = false;
                al = 0.5f;
            } else if (align == '>') {
                justifyX = false;
                al = 1.0f;
            } else {
                justifyX = true;
                al = 0.5f;
            }
        }
        if (justifyX) {
            if (maxSet && compMax.width < w) {
                x = (int) (x + 0.5f * (w - compMax.width));
                w = compMax.width;
            }
        } else {
            if (maxSet) {
                if (compMax.width < cellSize.width) {
                    cellSize.width = compMax.width;
                }
            }
            if (cellSize.width < w) {
                x = (int) (x + (w - cellSize.width) * al);
                w = cellSize.width;
            }
        }

        boolean justifyY = false;
        // Rows past the defined entries take the alignment of the last entry.
        align = rowAlignmentFor(row);
        if (align == '-') {
            justifyY = false;
            al = comp.getAlignmentY();
        } else {
            if (align == '<') {
                justifyY = false;
                al = 0.0f;
            } else if (align == '|') {
                justifyY = false;
                al = 0.5f;
            } else if (align == '>') {
                justifyY = false;
                al = 1.0f;
            } else {
                justifyY = true;
                al = 0.5f;
            }
        }
        if (justifyY) {
            if (maxSet && compMax.height < h) {
                y = (int) (y + 0.5f * (h - compMax.height));
                h = compMax.height;
            }
        } else {
            if (maxSet) {
                if (compMax.height < cellSize.height) {
                    cellSize.height = compMax.height;
                }
            }
            if (cellSize.height < h) {
                y = (int) (y + (h - cellSize.height) * al);
                h = cellSize.height;
            }
        }

        comp.setBounds(x, y, w, h);
    }

    /**
     * Reuses the cache only while nothing is dirty and the container, child count and column count
     * match the grid's cache key; otherwise it fetches the grid, rebuilding it if needed, and
     * measures every cell anew.
     */
    private synchronized SizeCache getSizeCache(Container parent) {
        int parentComponentCount = parent.getComponentCount();
        int parentLength = columnSpecs.length;

        if (sizeCache != null && !layoutDirty && cachedContainer == parent
                && cachedComponentCount == parentComponentCount
                && cachedLength == parentLength) {
            return sizeCache;
        }

        Component[][] components = getComponentGrid(parent);
        sizeCache = new SizeCache(components, components.length,
                columnSpecs.length);
        return sizeCache;
    }

    /**
     * The first pass counts cells including placeholders: a Callback at column c adds columnCount
     * - (c + 1) of them to fill its row. The second pass fills the rows with the children in
     * order, putting a new Widget after a Callback until the row ends and null after the last
     * child. Example with 3 columns and children A, Callback, B: the count is 4, giving [A,
     * Callback, Widget] and [B, null, null].
     */
    private synchronized Component[][] getComponentGrid(Container parent) {
        int parentComponentCount = parent.getComponentCount();
        int parentLength = columnSpecs.length;

        if (cachedComponents != null && !layoutDirty &&
                cachedContainer == parent
                && cachedComponentCount == parentComponentCount
                && cachedLength == parentLength) {
            return cachedComponents;
        }

        // Drops the old measurements so that getSizeCache re-measures against this grid, because
        // the dirty flag is cleared below.
        sizeCache = null;

        int compNo = 0;
        int componentCount = parentComponentCount;
        int colNo = 0;

        // compute total component & holder count
        for (int i = 0; i < parentComponentCount; i++) {
            Component comp = parent.getComponent(i);
            if (comp instanceof Callback) {
                int overstep = parentLength - (colNo + 1);
                componentCount += overstep;
                colNo += overstep;
            }
            ++colNo;
            if (colNo >= parentLength) {
                colNo = 0;
            }
        }

        // produce grid of components
        int lines = (componentCount + columnSpecs.length) / columnSpecs.length;
        Component[][] components = new Component[lines][parentLength];
        boolean useListener = false;
        compNo = 0;
        for (int i = 0; i < components.length; i++) {
            // Placeholders never carry into the next row, because the flag resets at the start of
            // each row.
            useListener = false;
            for (int j = 0; j < parentLength; j++) {
                if (useListener) {
                    // The placeholder exists only in the grid; it is not added to the container.
                    components[i][j] = new Widget();
                } else if (compNo >= parentComponentCount) {
                    components[i][j] = null;
                } else {
                    Component comp = parent.getComponent(compNo++);
                    components[i][j] = comp;
                    if (comp instanceof Callback) {
                        useListener = true;
                    } else {
                        useListener = false;
                    }
                }
            }
        }
        cachedContainer = parent;
        cachedComponentCount = parentComponentCount;
        cachedLength = parentLength;
        cachedComponents = (Component[][]) components;
        layoutDirty = false;

        return components;
    }

    private final int max(final int a, final int b) {
        return (a > b) ? a : b;
    }

    //-----------------------------------------------------------------

    private final class SizeCache {

        /**
         * The grid snapshot whose cells were measured; a new SizeCache is built whenever the grid
         * is rebuilt.
         */
        private final Component[][] components;
        private final int rowCount;
        private final int columnCount;

        /**
         * Per-cell sizes for methods 1, 2 and 3 from measureCell, filled once in the constructor.
         */
        private final int[][] prefWidths;
        private final int[][] prefHeights;
        private final int[][] minWidths;
        private final int[][] minHeights;
        private final int[][] maxWidths;
        private final int[][] maxHeights;

        /**
         * Lazily computed column and row maxima; -1 means not yet computed, which cannot clash
         * with a result because each maximum starts at 0 and only grows.
         */
        private final int[] prefColumnWidthCache;
        private final int[] prefRowHeightCache;

        private final int[] minColumnWidthCache;
        private final int[] minRowHeightCache;

        private final int[] maxColumnWidthCache;
        private final int[] unusedRowCache;

        /**
         * Lazy totals that use the same -1 sentinel.
         */
        private int prefWidthTotal = -1;
        private int minWidthTotal = -1;
        private int unusedWidthCache = -1;

        private int prefHeightTotal = -1;
        private int minHeightTotal = -1;
        private int unusedCache = -1;

        /**
         * Measures every cell three times through the outer measureCell, which reads the current
         * column and row entries; setColumns and setRows mark the layout dirty so that a changed
         * entry leads to a fresh cache.
         */
        public SizeCache(Component[][] components, int rowCount,
                         int columnCount) {
            this.components = components;
            this.rowCount = rowCount;
            this.columnCount = columnCount;

            prefWidths = new int[rowCount][columnCount];
            prefHeights = new int[rowCount][columnCount];
            minWidths = new int[rowCount][columnCount];
            minHeights = new int[rowCount][columnCount];
            maxWidths = new int[rowCount][columnCount];
            maxHeights = new int[rowCount][columnCount];
            Dimension dim = new Dimension();

            for (int row = 0; row < rowCount; row++) {
                for (int column = 0; column < columnCount; column++) {
                    measureCell(components, row, column, 1, dim);
                    prefWidths[row][column] = dim.width;
                    prefHeights[row][column] = dim.height;
                    measureCell(components, row, column, 2, dim);
                    minWidths[row][column] = dim.width;
                    minHeights[row][column] = dim.height;
                    measureCell(components, row, column, 3, dim);
                    maxWidths[row][column] = dim.width;
                    maxHeights[row][column] = dim.height;
                }
            }

            prefColumnWidthCache = new int[columnCount];
            minColumnWidthCache = new int[columnCount];
            maxColumnWidthCache = new int[columnCount];

            prefRowHeightCache = new int[rowCount];
            minRowHeightCache = new int[rowCount];
            unusedRowCache = new int[rowCount];

            Arrays.fill(prefColumnWidthCache, -1);
            Arrays.fill(minColumnWidthCache, -1);
            Arrays.fill(maxColumnWidthCache, -1);
            Arrays.fill(prefRowHeightCache, -1);
            Arrays.fill(minRowHeightCache, -1);
            Arrays.fill(unusedRowCache, -1);
        }

        /**
         * Copies the cell's preferred size, which placeComponent uses as the component's natural
         * size in aligned cells.
         */
        public void copyCellSize(Dimension dim, int row, int column) {
            dim.width = prefWidths[row][column];
            dim.height = prefHeights[row][column];
        }

        /**
         * A column is as wide as its widest cell; empty and hidden cells count as 0.
         */
        public int prefColumnWidth(int column) {
            if (prefColumnWidthCache[column] == -1) {
                int width = 0;
                for (int row = 0; row < rowCount; row++) {
                    width = max(width, prefWidths[row][column]);
                }
                prefColumnWidthCache[column] = width;
            }
            return prefColumnWidthCache[column];
        }

        public int minColumnWidth(int column) {
            if (minColumnWidthCache[column] == -1) {
                int width = 0;
                for (int row = 0; row < rowCount; row++)
                    width = max(width, minWidths[row][column]);
                minColumnWidthCache[column] = width;
            }
            return minColumnWidthCache[column];
        }

        public int maxColumnWidth(int column) {
            if (maxColumnWidthCache[column] == -1) {
                int width = 0;
                for (int row = 0; row < rowCount; row++)
                    width = max(width, maxWidths[row][column]);
                maxColumnWidthCache[column] = width;
            }
            return maxColumnWidthCache[column];
        }

        /**
         * A row is as tall as its tallest cell; 0 means every cell is empty or hidden, and
         * layoutContainer skips such a row.
         */
        public int prefRowHeight(int rowNo) {
            if (prefRowHeightCache[rowNo] == -1) {
                int height = 0;
                for (int column = 0; column < columnCount; column++) {
                    height = max(height, prefHeights[rowNo][column]);
                }
                prefRowHeightCache[rowNo] = height;
            }
            return prefRowHeightCache[rowNo];
        }

        public int minRowHeight(int row) {
            if (minRowHeightCache[row] == -1) {
                int height = 0;
                for (int column = 0; column < columnCount; column++)
                    height = max(height, minHeights[row][column]);
                minRowHeightCache[row] = height;
            }
            return minRowHeightCache[row];
        }

        /**
         * Adds the non-zero column widths with one hgap between each pair, so empty columns cost
         * neither width nor gap. Example: widths 100, 0 and 50 with hgap 5 give 155.
         */
        public int prefWidth() {
            if (prefWidthTotal == -1) {
                prefWidthTotal = 0;
                for (int column = 0; column < columnCount; column++) {
                    int width = prefColumnWidth(column);
                    if (width != 0) {
                        if (prefWidthTotal > 0) {
                            prefWidthTotal += hgap;
                        }
                        prefWidthTotal += width;
                    }
                }
            }
            return prefWidthTotal;
        }

        /**
         * Same summing over the method-2 minimum widths, used for minimumLayoutSize.
         */
        public int minWidth() {
            if (minWidthTotal == -1) {
                minWidthTotal = 0;
                for (int column = 0; column < columnCount; column++) {
                    int width = minColumnWidth(column);
                    if (width != 0) {
                        if (minWidthTotal > 0) {
                            minWidthTotal += hgap;
                        }
                        minWidthTotal += width;
                    }
                }
            }
            return minWidthTotal;
        }

        /**
         * Row counterpart of prefWidth, using vgap between non-empty rows.
         */
        public int prefHeight() {
            if (prefHeightTotal == -1) {
                prefHeightTotal = 0;
                for (int row = 0; row < rowCount; row++) {
                    int height = prefRowHeight(row);
                    if (height != 0) {
                        if (prefHeightTotal > 0) {
                            prefHeightTotal += vgap;
                        }
                        prefHeightTotal += height;
                    }
                }
            }
            return prefHeightTotal;
        }

        /**
         * Minimum counterpart of prefHeight, used for the height returned by minimumLayoutSize.
         */
        public int minHeight() {
            if (minHeightTotal == -1) {
                minHeightTotal = 0;
                for (int row = 0; row < rowCount; row++) {
                    int height = minRowHeight(row);
                    if (height != 0) {
                        if (minHeightTotal > 0) {
                            minHeightTotal += vgap;
                        }
                        minHeightTotal += height;
                    }
                }
            }
            return minHeightTotal;
        }
    }
}
