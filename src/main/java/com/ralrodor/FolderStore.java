/*
 * Keeps one list of ClassifyItem entries and the XML file it came from in static fields, and moves
 * them between memory and that file. load parses the file into the list only when the path differs
 * from the remembered one. Callers then change the list through addEntry, appendEntries or
 * setEntries, and save writes it back to the same file. parseXml and writeXml share one attribute
 * layout, so whatever writeXml emits is read back into the same fields. importDefaults uses the
 * same pair to copy a bundled raw resource into myfolder.xml in the base directory, and reset
 * forgets both fields so the next load reads from disk again.
 */
package com.ralrodor;

import android.content.Context;
import android.os.Build;

import com.belmeza.R;

import app.speech.AppUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FolderStore {
    /**
     * Remembered source of the entries: save writes only here, and load compares its absolute
     * path. Null until load runs, and again after reset.
     */
    private static File file;
    /**
     * One list shared by the whole process. Null means nothing is loaded, and addEntry and
     * appendEntries then drop their input without notice.
     */
    private static List<ClassifyItem> entries;
    static List<ClassifyItem> getEntries() { return entries; }

    static void addEntry(ClassifyItem ee) {
        if (entries != null) entries.add(ee);
    }

    /**
     * Adds the elements in the given list's order. They must be ClassifyItem objects, since
     * writeXml casts every element to that type.
     */
    static void appendEntries(List ees)  {
        if (entries != null) entries.addAll(ees);
    }
    static void reset()  {
        file = null;
        entries = null;
    }

    /**
     * '&' is handled first, so the "&lt;" and similar text added by the later steps is not escaped
     * again. Existing &lt; &gt; &amp; &apos; &quot; pass through: "a & b &amp;" becomes "a &amp; b
     * &amp;".
     */
    private String escapeXml(String x) {
		return x
			// escape bad '&'
			.replaceAll("&(?!(lt|gt|amp|apos|quot);)", "&amp;")
			// fix escaping for '<', '>', "'" and '"'.
			.replaceAll("<", "&lt;")
			.replaceAll(">", "&gt;")
			.replaceAll("'", "&apos;")
			.replaceAll("\"", "&quot;");
	}
    
    /**
     * Compares each entry name exactly and case-sensitively, and returns false when no list is
     * loaded.
     */
    static boolean containsName(String s) {
    	if(entries != null) {
    		for(ClassifyItem e : entries) {
    			if(e.name.equals(s)) return true;
    		}
    	}
    	return false;
    }

    /**
     * load entries from an XML file
     * @param f a path to the XML file
     */
    static void load(File f) {
		// don't use saved list if given a different file
		if(file == null || !f.getAbsolutePath().equals(file.getAbsolutePath())) {
            // read entries
            entries = new FolderStore().readEntries(f);
            // Assigned after the read, so a file that gave an empty or partial list still counts
            // as loaded, and loading the same path again keeps that list. Example: load(a) twice
            // reads a once; load(a) then load(b) reads b and replaces the list.
            file = f;
        }
	}

    /**
     * Gathers every item element anywhere in the document, in document order, and appends one
     * ClassifyItem per element to the given list. getAttribute returns an empty string for a
     * missing attribute, so each field is set only when its attribute has text, and absent ones
     * keep the constructor's values. Booleans test only the first character against 't', so "true"
     * or "t" means true and any other text means false. Any exception while filling one item skips
     * only that element. Parser and IO errors go to the caller.
     */
    private void parseXml(InputStream is, List entries) throws IOException, ParserConfigurationException, SAXException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc;
        doc = db.parse(is);
        doc.getDocumentElement().normalize();
        NodeList nodes = doc.getElementsByTagName("item");
        // nodes is not iterable, so we are using for loop
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                try {
                    Element element = (Element) node;
                    ClassifyItem ee = new ClassifyItem(element.getAttribute("name"));
                    String value = element.getAttribute("type");
                    if (value != null && value.length() > 0) {
                        // The text here is the extension that writeXml takes from
                        // ItemType.getExtension.
                        ee.setType(value);
                    }
                    value = element.getAttribute("read");
                    if (value != null && value.length() > 0) {
                        ee.checked = (value.charAt(0) == 't');
                    }
                    value = element.getAttribute("enable");
                    if (value != null && value.length() > 0) {
                        // writeXml writes enable only as "false", so a missing enable attribute
                        // leaves visibility as the constructor set it.
                        ee.visible = (value.charAt(0) == 't');
                    }
                    value = element.getAttribute("open");
                    if (value != null && value.length() > 0) {
                        ee.autoOpen = (value.charAt(0) == 't');
                    }
                    value = element.getAttribute("updated");
                    if (value != null && value.length() > 0) {
                        // Receives the text that writeXml produces with formatFullDate.
                        ee.setDate(value);
                    }
                    value = element.getAttribute("count");
                    if (value != null && value.length() > 0) {
                        // Holds getOrder as written by writeXml.
                        ee.setOrderText(value);
                    }
                    value = element.getAttribute("explain");
                    if (value != null && value.length() > 0) {
                        ee.label = value;
                    }
                    value = element.getAttribute("src");
                    if (value != null && value.length() > 0) {
                        // On API 29 (Q) and later the stored path goes through
                        // AppUtil.replaceRootPath before use. Earlier versions keep the text as
                        // stored.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                            value = AppUtil.replaceRootPath(value);
                        }
                        ee.path = value;
                    }
                    // Added only after every attribute has been applied, so a failing element
                    // never leaves a half-filled item in the list.
                    entries.add(ee);
                } catch (Exception e) {
                    // skip broken entries
                }
            }
        }
        is.close();
    }

    static void setEntries(List ees) {
        entries = ees;
    }

    /**
     * Does nothing unless both a file and a list are set. When both are set, the whole file is
     * rewritten from the list.
     */
    static void save() {
		if(file != null && entries != null) 
            new FolderStore().writeXml(file, entries);
    }
	
	/**
	 * import item entries from an XML resource file.
	 * @param act context to read the resource from
	 */
	public void importDefaults(Context act) {
        // When no base directory is returned, the import does nothing. Parse or write failures are
        // ignored. The static file and entries are not touched, so the imported items appear only
        // after a later load of that file.
        String expDir1 = AppUtil.initBaseDir(act, true);
        if(expDir1 != null) {
            File file2 = new File(expDir1, "myfolder.xml");
            try{
                InputStream is = act.getResources().openRawResource(R.raw.myfolder);

                List imports = new ArrayList();
                parseXml(is, imports);

                // write to storage
                writeXml(file2, imports);
            } catch (Exception e) {
            }
        }
    }

    /**
     * read entries from an XML file
     * @param f the XML file
     */
    List<ClassifyItem> readEntries(File f) {
        // Never returns null. A null or missing file gives an empty list, and a parse failure
        // gives whatever items were appended before the error.
        List<ClassifyItem> ees = new ArrayList();
        try {
            InputStream is = null;
            if (f != null && f.exists()) {
                is = new FileInputStream(f);
            }
            if (is == null) return ees;

            parseXml(is, ees);
        } catch (Exception e) {
        }
        return ees;
    }
    
    static private boolean exists = false;
    /**
     * Does the folder list file exist?
     * @return state of wordfolder file
     */
    public boolean hasStoredFile() {
    	// Once the file has been seen, it is reported as present for the rest of the process
    	// without checking the disk again. A false result is checked again on every call.
    	if(exists) return true;
    	try{
            // If initBaseDir throws, exists stays false.
            File base = new File(AppUtil.initBaseDir(null, false), "myfolder.xml");
            exists = base.exists();
		} catch (Exception e) {
        }
    	return exists;
    }

    /**
     * write entries to an XML file
     * @param f a destination file
     * @param ees entries
     */
    void writeXml(File f, List ees) {
        // name and type are always written. The other attributes appear only when set: date above
        // zero, order above zero, checked, not visible, autoOpen, and a non-empty label or path.
        // Example: a hidden item with order 3 gives count="3" enable="false" after its type. Text
        // values pass through escapeXml, and src starts on its own line, which XML allows inside a
        // tag.
        try {
            f.createNewFile();
            FileOutputStream os = new FileOutputStream(f);
            os.write("<?xml version=\"1.0\"?>\n<list>\n".getBytes());
            for (ClassifyItem ee : (List<ClassifyItem>) ees) {
                String x = "  <item name=\"" + escapeXml(ee.name);
                x += "\" type=\"" + ee.type.getExtension() + "\"";
                if (ee.date > 0) {
                    x += " updated=\"" + ee.formatFullDate() + "\"";
                }
                if (ee.getOrder() > 0) {
                    x +=  " count=\"" + ee.getOrder() + "\"";
                }
                if (ee.checked) {
                    x +=  " read=\"true\"";
                }
                if (!ee.visible) {
                    x +=  " enable=\"false\"";
                }
                if (ee.autoOpen) {
                    x +=  " open=\"true\"";
                }
                if (ee.label != null && ee.label.length() > 0) {
                    x +=  " explain=\"" + escapeXml(ee.label) + "\"";
                }
                if (ee.path != null && ee.path.length() > 0) {
                    x +=  "\n\t src=\"" + escapeXml(ee.path) + "\"";
                }
                x += "/>\n";
                os.write(x.getBytes());
            }
            os.write("</list>\n".getBytes());
            // Written after the root element closes, as an XML comment, which parsers accept after
            // the document element.
            String reserved = "<!-- < &lt; > &gt; & &amp; ' &apos; \" &quot;-->\n";
            os.write(reserved.getBytes());
            os.flush();
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
