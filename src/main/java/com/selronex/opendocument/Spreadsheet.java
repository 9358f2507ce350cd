/*
 * Builds an OpenDocument spreadsheet from named tables and writes it as a zip package. Callers add
 * tables with addTable, then writeOds builds three fresh DOM trees: content from the tables plus
 * per-column width styles, a fixed set of shared number and cell styles, and the manifest. Each
 * tree is serialized to indented XML text and stored as a zip entry, followed by the mimetype
 * entry. Cells refer to the shared styles by name, and Table.addXml refers to the column styles by
 * the same "<table>_col<n>" names built in createAutomaticStyles. The static rc helpers turn
 * zero-based positions into A1-style references for formula text.
 */
package com.selronex.opendocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Spreadsheet
{
    /**
     * Namespace URIs for the prefixes used in element and attribute names; each root element
     * declares the ones its children use.
     */
    static String tableNs = "urn:oasis:names:tc:opendocument:xmlns:table:1.0";
    static String officeNs = "urn:oasis:names:tc:opendocument:xmlns:office:1.0";
    static String manifestNs = "urn:oasis:names:tc:opendocument:xmlns:manifest:1.0";
    static String textNs = "urn:oasis:names:tc:opendocument:xmlns:text:1.0";
    static String styleNs = "urn:oasis:names:tc:opendocument:xmlns:style:1.0";
    static String foNs = "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0";
    static String nsNumber = "urn:oasis:names:tc:opendocument:xmlns:datastyle:1.0";

    /**
     * Tables keyed by name in insertion order, which becomes the sheet order in the output; adding
     * a table under a name already present replaces it but keeps the earlier position.
     */
    LinkedHashMap<String, Table> tables = new LinkedHashMap<String, Table >();

    /**
     * Returns the cell reference in A1 notation for a zero-based row and column.
     */
    public static String rc(long row, long column)
    {
        return rc(row, column, false, false);
    }

    /**
     * Same as the two-argument form, but with a dollar sign before the row number when absRow is
     * set.
     */
    public static String rc(long row, long column, boolean absRow)
    {
        return rc(row, column, absRow, false);
    }

    /**
     * The column index becomes one letter counted from A, the row becomes its one-based number,
     * and each flag puts a dollar sign before its part.
     */
    public static String rc(long row, long column, boolean absRow, boolean absColumn)
    {
        // For row 4 and column 2: 65+2 is 'C' and 4+1 is 5, giving C5, or $C$5 with both flags
        // set.
        return String.format("%s%c%s%d", absColumn ? "$" : "", (char) (65+column), absRow ? "$" : "", row+1);
    }

    /**
     * Returns the same table so the caller can keep filling it; tables are only read when writeOds
     * runs, so cells added afterwards still appear.
     */
    public Table addTable(Table table)
    {
        tables.put(table.getName(), table);
        return table;
    }

    /**
     * Appends office:automatic-styles to the given root, holding one table-column style per used
     * column of each table, in table order and then column order.
     */
    private Element createAutomaticStyles(Element parent)
    {
        Document doc = parent.getOwnerDocument();
        Element automaticStyles = doc.createElement("office:automatic-styles");
        parent.appendChild(automaticStyles);
        for (Table t : tables.values())
        {
            // Runs up to the highest used column index; getColCount needs the table to hold at
            // least one cell.
            for (long i=0; i<t.getColCount(); i++)
            {
                // Indices between used columns are skipped, e.g. used columns {0, 3} yield styles
                // for 0 and 3 only.
                if (t.hasColumn(i) == false)
                {
                   continue;
                }
                // This name must match the one Table.addXml writes, e.g. table Sheet1 and column 2
                // give Sheet1_col2.
                String colName = String.format("%s_col%d", t.getName(), i);
                Element style = doc.createElement("style:style");
                style.setAttribute("style:name", colName);
                style.setAttribute("style:family", "table-column");
                automaticStyles.appendChild(style);
                Element tProp = doc.createElement("style:table-column-properties");
                style.appendChild(tProp);
                
                // A width of 0 means unset, so the style is written without a width; 12.5 becomes
                // 12.5mm and 12.34 rounds to 12.3mm.
                if (t.getColumnWidth(i) > 0)
                {
                    tProp.setAttribute("style:column-width",
                                              String.format("%.1fmm", t.getColumnWidth(i)));
                }
            }
        }

        return automaticStyles;
    }

    /**
     * Builds content.xml: the root, the automatic column styles, then the body holding each table
     * in map order. It returns null after printing the stack trace if no DOM builder can be
     * configured.
     */
    protected Document createContent()
    {
        Document doc = null;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            
            // Only the office prefix is bound through the element's namespace; the table, text and
            // style prefixes are declared as plain attributes, because the child elements are
            // created without namespaces and carry their prefixes in their names.
            Element root = doc.createElementNS(officeNs, "office:document-content");
            root.setAttribute("xmlns:table", tableNs);
            root.setAttribute("xmlns:text", textNs);
            root.setAttribute("xmlns:style", styleNs);
            
            doc.appendChild(root);
            
            // Automatic styles come before office:body, as the OpenDocument schema orders them,
            // and the table-column elements written in the body refer to the styles they hold.
            createAutomaticStyles(root);

            Element body = doc.createElement("office:body");
            root.appendChild(body);
            
            Element spreadsheet = doc.createElement("office:spreadsheet");
            body.appendChild(spreadsheet);
            for (Table t : tables.values())
            {
                t.addXml(spreadsheet);
            }
            
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        
        return doc;
    }

    /**
     * Builds styles.xml with two number formats and five cell styles; the cell style names are the
     * values cells put in table:style-name, with "number" and "text" being the defaults of the
     * cell classes.
     */
    private Document createStyles ()
    {
        Document doc = null;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

            Element root = doc.createElementNS(officeNs, "office:document-styles");
            root.setAttribute("xmlns:table", tableNs);
            root.setAttribute("xmlns:text", textNs);
            root.setAttribute("xmlns:style", styleNs);
            // fo and number are declared only here, because only styles.xml uses those prefixes.
            root.setAttribute("xmlns:fo", foNs);
            root.setAttribute("xmlns:number", nsNumber);

            doc.appendChild(root);

            Element styles = doc.createElement("office:styles");
            root.appendChild(styles);

            // N1 shows two decimals and at least one integer digit without grouping, e.g. 0.5 as
            // 0.50 and 1234.567 as 1234.57.
            Element ns = (Element) styles.appendChild(doc.createElement("number:number-style"));
            ns.setAttribute("style:name", "N1");
            Element number = (Element) ns.appendChild(doc.createElement("number:number"));
            number.setAttribute("number:decimal-places", "2");
            number.setAttribute("number:min-integer-digits", "1");
            number.setAttribute("number:grouping", "false");

            // N2 rounds to whole numbers with thousands grouping, e.g. 1234.6 as 1,235 where the
            // grouping separator is a comma.
            ns = (Element) styles.appendChild(doc.createElement("number:number-style"));
            ns.setAttribute("style:name", "N2");
            number = (Element) ns.appendChild(doc.createElement("number:number"));
            number.setAttribute("number:decimal-places", "0");
            number.setAttribute("number:min-integer-digits", "0");
            number.setAttribute("number:grouping", "true");

            // base is the parent of the other four cell styles, adding top alignment and 1mm
            // padding on top of a style named Default.
            Element style = doc.createElement("style:style");
            styles.appendChild(style);
            style.setAttribute("style:name", "base");
            style.setAttribute("style:family", "table-cell");
            style.setAttribute("style:parent-style-name", "Default");
            Element textProp = doc.createElement("style:text-properties");
            style.appendChild(textProp);
            Element cellProp = doc.createElement("style:table-cell-properties");
            style.appendChild(cellProp);
            cellProp.setAttribute("style:vertical-align", "top");
            cellProp.setAttribute("fo:padding", "1mm");
            
            // number: a bordered cell using format N1.
            style = doc.createElement("style:style");
            styles.appendChild(style);
            style.setAttribute("style:name", "number");
            style.setAttribute("style:family", "table-cell");
            style.setAttribute("style:parent-style-name", "base");
            style.setAttribute("style:data-style-name", "N1");
            textProp = doc.createElement("style:text-properties");
            style.appendChild(textProp);
            cellProp = doc.createElement("style:table-cell-properties");
            cellProp.setAttribute("fo:border", "1pt solid #000000");
            style.appendChild(cellProp);
            
            // text: bordered, with wrapping so that long strings break across lines within the
            // column width.
            style = doc.createElement("style:style");
            styles.appendChild(style);
            style.setAttribute("style:name", "text");
            style.setAttribute("style:family", "table-cell");
            style.setAttribute("style:parent-style-name", "base");
            textProp = doc.createElement("style:text-properties");
            style.appendChild(textProp);
            cellProp = doc.createElement("style:table-cell-properties");
            style.appendChild(cellProp);
            cellProp.setAttribute("fo:border", "1pt solid #000000");
            cellProp.setAttribute("fo:wrap-option", "wrap");

            // split: bordered, using the whole-number format N2.
            style = doc.createElement("style:style");
            styles.appendChild(style);
            style.setAttribute("style:name", "split");
            style.setAttribute("style:family", "table-cell");
            style.setAttribute("style:parent-style-name", "base");
            style.setAttribute("style:data-style-name", "N2");
            textProp = doc.createElement("style:text-properties");
            style.appendChild(textProp);
            cellProp = doc.createElement("style:table-cell-properties");
            cellProp.setAttribute("fo:border", "1pt solid #000000");
            style.appendChild(cellProp);
            
            // noborder: format N1 without a border, keeping base's alignment and padding.
            style = doc.createElement("style:style");
            styles.appendChild(style);
            style.setAttribute("style:name", "noborder");
            style.setAttribute("style:family", "table-cell");
            style.setAttribute("style:parent-style-name", "base");
            style.setAttribute("style:data-style-name", "N1");
            textProp = doc.createElement("style:text-properties");
            style.appendChild(textProp);
            cellProp = doc.createElement("style:table-cell-properties");
            style.appendChild(cellProp);
            
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        
        return doc;
    }

    /**
     * Builds META-INF/manifest.xml, listing the package root with its media type and version, then
     * content.xml and styles.xml.
     */
    private Document createManifest()
    {
        Document doc = null;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElementNS(manifestNs, "manifest:manifest");
            doc.appendChild(root);

            Element fileEntry = doc.createElement("manifest:file-entry");
            root.appendChild(fileEntry);
            // The entry for / gives the package type; its media type matches the text of the
            // mimetype entry written in writeOds.
            fileEntry.setAttribute("manifest:full-path", "/");
            fileEntry.setAttribute("manifest:version", "1.2");
            fileEntry.setAttribute("manifest:media-type", "application/vnd.oasis.opendocument.spreadsheet");
            
            fileEntry = doc.createElement("manifest:file-entry");
            root.appendChild(fileEntry);
            fileEntry.setAttribute("manifest:full-path", "content.xml");
            fileEntry.setAttribute("manifest:media-type", "text/xml");
            
            fileEntry = doc.createElement("manifest:file-entry");
            root.appendChild(fileEntry);
            fileEntry.setAttribute("manifest:full-path", "styles.xml");
            fileEntry.setAttribute("manifest:media-type", "text/xml");

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        
        return doc;
    }

    /**
     * Serializes a DOM tree to XML text with line breaks and two-space indentation; it returns
     * null after printing the stack trace if the transform fails.
     */
    private static String toString(Document doc)
    {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            // The indent width is set through an xml.apache.org output property key, which the
            // JDK's built-in transformer recognizes.
            t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            DOMSource source = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            t.transform(source, result);
            return writer.toString();
        } catch (TransformerException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Stores one string as one zip entry at the given path, and closes that entry before the next
     * one is opened.
     */
    private void addDocument(ZipOutputStream s, String path, String doc) 
        throws IOException
    {
        s.putNextEntry(new ZipEntry(path));
        byte[] buf = doc.getBytes();
        s.write(buf, 0, buf.length);
        s.closeEntry();
    }

    /**
     * Writes the whole package to f, replacing any existing file; each call rebuilds every
     * document from the current tables, so it can be called again after more cells are added.
     */
    public void writeOds(File f)
    throws IOException
    {
        // The file is closed on every path, also when a write fails.
        try (ZipOutputStream s = new ZipOutputStream(new FileOutputStream(f)))
        {
            // These paths must match the file entries listed in createManifest.
            addDocument(s, "content.xml", toString(createContent()));
            addDocument(s, "styles.xml", toString(createStyles()));

            addDocument(s, "META-INF/manifest.xml", toString(createManifest()));
            // The mimetype entry holds the package media type as plain text, the same value as the
            // manifest's root entry.
            addDocument(s, "mimetype", "application/vnd.oasis.opendocument.spreadsheet");
        }
    }
}
