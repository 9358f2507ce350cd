/*
 * Cell holding a string, written as a string-typed table cell with the text inside a text:p
 * paragraph; the style defaults to "text", the bordered wrapping style in
 * Spreadsheet.createStyles. It is the cell type that writes its row and column spans.
 */
package com.selronex.opendocument;

import org.w3c.dom.Element;

public class TextCell extends Cell
{
    String value;
    String style;


    public TextCell(String value)
    {
        this.value = value;
        style = "text";
    }

    public TextCell(String value, String style)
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
        td.setAttribute("office:value-type", "string");
        td.setAttribute("table:style-name", style);

        // Spans of 1, the default, are left out; a colSpan of 3 writes
        // table:number-columns-spanned="3".
        if (colSpan > 1)
        {
            td.setAttribute("table:number-columns-spanned", Long.toString(colSpan));
        }
        
        if (rowSpan > 1)
        {
            td.setAttribute("table:number-rows-spanned", Long.toString(rowSpan));
        }
        
        Element p = tr.getOwnerDocument().createElement("text:p");
        td.appendChild(p);
        // setTextContent stores the raw string, and characters such as < and & are escaped when
        // the document is serialized.
        p.setTextContent(value);
        
        tr.appendChild(td);
        return td;
    }
}
