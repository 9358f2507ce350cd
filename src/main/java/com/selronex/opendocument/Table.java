/*
 * Holds one sheet's cells in a sparse map keyed by a packed row and column, and writes them out as
 * a dense OpenDocument table. addCell and its typed shortcuts store a cell and record its row and
 * column in sorted sets. Only the largest value in each set matters, since it sets how many rows
 * and columns addXml emits. Empty positions become empty table-cell elements so every cell lands
 * at its own index, and columns with a width refer to the style names Spreadsheet builds for them.
 */
package com.selronex.opendocument;

import java.util.HashMap;
import java.util.TreeSet;

import org.w3c.dom.Element;

public class Table
{
    String name;
    /**
     * Cells keyed by rc2hash(row, col).
     */
    HashMap<Long, Cell> map;
    /**
     * Row and column indices that hold a cell, kept sorted so last() gives the highest index.
     */
    TreeSet<Long> rows;
    TreeSet<Long> columns;
    /**
     * Column widths in millimetres; a column with no entry has no width.
     */
    HashMap<Long, Double> columnWidth;

    public Table(String name)
    {
        this.name = name;
        this.map = new HashMap<Long, Cell>();
        rows = new TreeSet<Long>();
        columns = new TreeSet<Long>();
        columnWidth = new HashMap<Long, Double>();
    }

    public String getName()
    {
        return name;
    }

    /**
     * Placing a cell where one already exists replaces it, and the indices stay recorded, so the
     * extents only ever grow.
     */
    public Cell addCell(long row, long col, Cell cell)
    {
        map.put(rc2hash(row, col), cell);
        rows.add(row);
        columns.add(col);
        return cell;
    }

    public TextCell addTextCell(long row, long col, String value) 
    {
        TextCell cell = new TextCell(value);
        addCell(row, col, cell);
        return cell;
    }

    public TextCell addTextCell(long row, long col, String value, String style) 
    {
        TextCell cell = new TextCell(value, style);
        addCell(row, col, cell);
        return cell;
    }
    
    public NumberCell addNumberCell(long row, long col, Double value)
    {
        NumberCell cell = new NumberCell(value);
        addCell(row, col, cell);
        return cell;
    }

    public NumberCell addNumberCell(long row, long col, Double value, String style)
    {
        NumberCell cell = new NumberCell(value, style);
        addCell(row, col, cell);
        return cell;
    }

    public FormulaCell addFormulaCell(long row, long col, String value)
    {
        FormulaCell cell = new FormulaCell(value);
        addCell(row, col, cell);
        return cell;
    }

    public FormulaCell addFormulaCell(long row, long col, String value, String style)
    {
        FormulaCell cell = new FormulaCell(value, style);
        addCell(row, col, cell);
        return cell;
    }
    
    public void setColumnWidth(long col, double widthMm)
    {
        columnWidth.put(col, widthMm);
    }
    
    public double getColumnWidth(long col)
    {
        // An unset width reads as 0, which callers treat as having no width.
        if (columnWidth.get(col) != null)
        {
            return columnWidth.get(col);
        }
        return 0;
    }

    /**
     * Highest used column plus one, not the number of distinct columns: used columns {0, 4} give
     * 5. Needs at least one cell, since TreeSet.last throws NoSuchElementException on an empty
     * set.
     */
    public long getColCount()
    {
        return columns.last()+1;
    }

    public long getRowCount()
    {
        return rows.last()+1;
    }

    public boolean hasColumn(long i)
    {
        return columns.contains(i);
    }
    
    public Element addXml(Element parent)
    {
        Element table = parent.getOwnerDocument().createElement("table:table");
        parent.appendChild(table);
        table.setAttribute("table:name", name);
        
        // Writes one table-column element per index, and only columns with a width get a style
        // name.
        for (long i=0; i<getColCount(); i++)
        {
            Element col = parent.getOwnerDocument().createElement("table:table-column");
            table.appendChild(col);
            if (getColumnWidth(i) > 0)
            {
                col.setAttribute("table:style-name", String.format("%s_col%d", name, i));
            }
        }

        // Emits every row from 0 to the highest used row, each holding every column from 0 to the
        // highest used column.
        for (long r=0; r<=rows.last(); r++)
        {
            Element tr = table.getOwnerDocument().createElement("table:table-row");
            table.appendChild(tr);

            for (long c=0; c<=columns.last(); c++)
            {
                long index = rc2hash(r, c);
                if (map.containsKey(index))
                {
                    map.get(index).addXml(tr);
                } else
                {
                    // An empty cell keeps the following cells in this row at their correct column
                    // positions.
                    tr.appendChild(table.getOwnerDocument().createElement("table:table-cell"));
                }
            }
        }
        
        return table;
    }

    /**
     * Packs the row into the bits above the low 16, e.g. row 2 and column 3 give 2*65536+3 =
     * 131075.
     */
    public static long rc2hash(long row, long col)
    {
        return (row << 16) | col;
    }
}
