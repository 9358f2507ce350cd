/*
 * Cell whose content is a formula string, written as a float-typed table cell so the spreadsheet
 * shows a number; the style defaults to "number", a cell style defined in
 * Spreadsheet.createStyles.
 */
package com.selronex.opendocument;

import org.w3c.dom.Element;

public class FormulaCell extends Cell
{
    String value;
    String style;


    public FormulaCell(String value)
    {
        this.value = value;
        style = "number";
    }

    public FormulaCell(String value, String style)
    {
        this.value = value;
        this.style = style;
    }
    
    public String getValue()
    {
        return value;
    }

    public Element addXml(Element tr)
    {
        Element td = tr.getOwnerDocument().createElement("table:table-cell");
        td.setAttribute("office:value-type", "float");
        td.setAttribute("table:style-name", style);
        // The formula text is written exactly as given, with no prefix or check added.
        td.setAttribute("table:formula", value);
        tr.appendChild(td);
        return td;
    }
}
