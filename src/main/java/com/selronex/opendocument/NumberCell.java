/*
 * Cell holding a double, written as a float-typed table cell whose office:value carries the
 * number; the style defaults to "number", the bordered cell style built in
 * Spreadsheet.createStyles.
 */
package com.selronex.opendocument;

import org.w3c.dom.Element;

public class NumberCell extends Cell
{
    double value;
    String style;

    /**
     * Basic number cell using style "number"
     * @param value  value for the cell
     */
    public NumberCell(double value)
    {
        this.value = value;
        style = "number";
    }
    
    public NumberCell(double value, String style)
    {
        this.value = value;
        this.style = style;
    }


    public double getValue()
    {
        return value;
    }

    public Element addXml(Element tr)
    {
        Element td = tr.getOwnerDocument().createElement("table:table-cell");
        // Double.toString always uses a dot and switches to exponent form for large values, e.g.
        // 2.5 gives "2.5" and ten million gives "1.0E7".
        td.setAttribute("office:value", Double.toString(value));
        td.setAttribute("table:style-name", style);
        td.setAttribute("office:value-type", "float");
        tr.appendChild(td);
        return td;
    }
}
