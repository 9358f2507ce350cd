/*
 * Base for sheet cells: holds row and column spans, both starting at one, and has each subclass
 * append its own table-cell element to a row.
 */
package com.selronex.opendocument;

import org.w3c.dom.Element;

public abstract class Cell
{
    protected long colSpan = 1;
    protected long rowSpan = 1;

    public void setColSpan(long colSpan)
    {
        this.colSpan = colSpan;
    }

    public void setRowSpan(long rowSpan)
    {
        this.rowSpan = rowSpan;
    }

    public abstract Element addXml(Element e);
}
