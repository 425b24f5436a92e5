/*
 * Loads the web dictionary list from a user XML file when that file exists, and otherwise from a
 * raw resource chosen by the UI language; it also writes edited lists back as XML. When the user
 * file is used, the raw resource is parsed a second time only to fill in default sources by
 * matching shortcut characters, so the user file needs to keep only its own custom sources.
 * getEnabledNames keeps a static cache of enabled entries with a parallel list of their names,
 * which getEntry reads by index. clearCache empties that cache so the next call reloads.
 */
package com.dorrorio;

import android.content.Context;
import android.content.res.Resources;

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

// loading, saving and caching of the Web Dictionary
public class WebDictRepository {

    /**
     * Names of enabled entries in file order, index-aligned with enabledEntries, so a spinner
     * position maps straight to an entry.
     */
    static List enabledNames;
    private static List enabledEntries;

    /**
     * Index, within the enabled entries, of the entry whose shortcut is 'h'. It is set only during
     * a fresh load in getEnabledNames.
     */
    public static int defaultIndex;


    /**
     * For each item of the default dictionary, finds the first loaded entry with the same shortcut
     * character and sets its default source. Items without a shortcut, and entries with no match,
     * are left as they are.
     */
    private void applyOverrides(InputStream is, List entries) throws IOException, ParserConfigurationException, SAXException {
        // use DOM to parsing XML files
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // If the parser does not support these features, the exception is ignored and parsing goes
        // on with its default settings.
        try {
            // keep external entities out
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
        }
        DocumentBuilder builder = dbf.newDocumentBuilder();
        Document document = builder.parse(is);
        document.getDocumentElement().normalize();
        NodeList list = document.getElementsByTagName("item");
        for (int i = 0; i < list.getLength(); i++) {
            Node node = list.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                // A failure on one item is swallowed, so the remaining items are still applied.
                try {
                    Element item = (Element) node;
                    String shortcut = item.getAttribute("short");
                    // DOM getAttribute returns an empty string for a missing attribute, so the
                    // length test is what skips items without a shortcut.
                    if (shortcut == null || shortcut.length() <= 0)
                        continue;
                    char s = shortcut.charAt(0);
                    for (final WebDictEntry currentEntry : (List<WebDictEntry>)entries) {
                        if (currentEntry.shortcut == s) {
                            String src = item.getAttribute("src");
                            if (src != null && src.length() > 0)
                                currentEntry.setDefaultSrc(src);
                            break;
                        }
                    }
                }
                catch (Exception e) {}
            }
        }
        // The method owns the stream and closes it once all items are read.
        is.close();
    }

    // clear the cache so that next call to getEnabledNames() will fetch it fresh
    static void clearCache() {
        enabledNames = null;
        enabledEntries = null;
    }

    /**
     * "&" is left alone when it already begins one of the five named entities, so escaped text is
     * not escaped twice. For example, "a&b" becomes "a&amp;b", while "a&amp;b" stays as it is.
     */
    private String escapeXml(String s) {
        return s.replaceAll("&(?!(lt|gt|amp|apos|quot);)", "&amp;")
                .replaceAll("<", "&lt;")
                .replaceAll(">", "&gt;")
                .replaceAll("'", "&apos;")
                .replaceAll("\"", "&quot;");
    }

    /**
     * Picks the raw resource by the value of AppUtil.getUseLanguage: 1 opens web_dictionary_cn, 2
     * or 4 opens web_dictionary_tw, and any other value opens web_dictionary_en. The caller owns
     * the returned stream and must close it.
     */
    private InputStream openDefaultDictionary(final Context context) {
        final Resources res = context.getResources();
        int id;
        final int uiLang = AppUtil.getUseLanguage(context);
        switch(uiLang) {
            case 1:
                id = R.raw.web_dictionary_cn;
                break;
            case 2:
            case 4:
                id = R.raw.web_dictionary_tw;
                break;
            default:
                id = R.raw.web_dictionary_en;
                break;
        }
        InputStream is = res.openRawResource(id);
        return is;
    }

    static List getEnabledNames(final Context context) {
        // A non-null cache is returned as is, even if the file has changed since; only clearCache
        // forces a reload.
        if (enabledNames != null) return enabledNames;
        // Both lists are replaced before loading, so a failed load must reset them to null, as is
        // done below.
        enabledNames = new ArrayList();
        enabledEntries = new ArrayList();
        final String filePath = AppUtil.getWebDictDir(context,false);
        final File file = new File (filePath, "web_dictionary.xml");
        final WebDictRepository repo = new WebDictRepository();
        final List entries = repo.loadEntries(context, file);
        // On a load failure the cache is cleared and a fresh empty list is returned, so the next
        // call tries again.
        if (entries == null) {
            clearCache();
            return new ArrayList();
        }
        for (final WebDictEntry entry : (List<WebDictEntry>)entries) {
            if (entry.enabled) {
                enabledNames.add(entry.name);
                enabledEntries.add(entry);
                // If several enabled entries use 'h', the last one sets defaultIndex.
                if (entry.shortcut =='h'){
                    defaultIndex = enabledEntries.size() - 1;
                }
            }
        }
        return enabledNames;
    }

    /**
     * Clamps out-of-range indexes instead of failing: with three enabled entries, -1 gives entry 0
     * and 5 gives entry 2. Returns null when nothing is cached or no entry is enabled, so callers
     * must load through getEnabledNames first.
     */
    static WebDictEntry getEntry(final int idx) {
        if (enabledEntries == null || enabledEntries.size() <= 0) return null;
        if (idx < 0)
            return (WebDictEntry)enabledEntries.get(0);
        else if (idx < enabledEntries.size())
            return (WebDictEntry) enabledEntries.get(idx);
        else
            return (WebDictEntry) enabledEntries.get(enabledEntries.size()-1);
    }

    /**
     * Appends one entry per item element. isDefault decides whether src becomes the entry's
     * default source or its custom source.
     */
    private void parseEntries(InputStream is, List entries, boolean isDefault) throws IOException, ParserConfigurationException, SAXException {
        // use DOM to parsing XML files
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // keep external entities out
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
        }
        DocumentBuilder builder = dbf.newDocumentBuilder();
        Document document = builder.parse(is);
        document.getDocumentElement().normalize();
        NodeList list = document.getElementsByTagName("item");
        for (int i = 0; i < list.getLength(); i++) {
            Node node = list.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                try {
                    Element item = (Element) node;
                    // Missing attributes keep the constructor defaults: shortcut 'Z', enabled,
                    // shift 0 and no explanation.
                    WebDictEntry newEntry = new WebDictEntry(item.getAttribute("name"));
                    // get attributes
                    String shortcut = item.getAttribute("short");
                    if (shortcut != null && shortcut.length() > 0)
                        newEntry.shortcut = shortcut.charAt(0);
                    String enable = item.getAttribute("enable");
                    // Only a value starting with 't' enables the entry, so "true" enables it while
                    // "false" or "yes" disables it.
                    if (enable != null && enable.length() > 0)
                        newEntry.enabled = enable.charAt(0) == 't';
                    String shift = item.getAttribute("shift");
                    if (shift != null && shift.length() > 0) {
                        // A non-numeric shift such as "x" is ignored and leaves 0.
                        try {
                            newEntry.shift = Integer.valueOf(shift);
                        } catch (Exception e) {
                        }
                    }
                    String explain = item.getAttribute("explain");
                    if (explain != null && explain.length() > 0)
                        newEntry.explain = explain;
                    String src = item.getAttribute("src");
                    if (src != null && src.length() > 0) {
                        // While the user file is read, no default source is known yet, so
                        // setCustomSrc keeps the value as given; applyOverrides adds the defaults
                        // afterwards.
                        if (isDefault)
                            newEntry.setDefaultSrc(src);
                        else
                            newEntry.setCustomSrc(src);
                    }
                    entries.add(newEntry);
                } catch (Exception e) {
                }
            }
        }
        is.close();
    }

    /**
     * Returns the parsed entries, or an empty list when no stream could be opened. Returns null
     * when any step throws, which getEnabledNames treats as a failed load.
     */
    List loadEntries(final Context context, final File file) {
        InputStream is;
        InputStream is0;
        boolean flag_default;
        try {
            ArrayList  entries = new ArrayList();

            // if no web dictionary file, use the default dictionary
            if (file != null && file.exists()) {
                is = new FileInputStream(file);
                flag_default = false;
            } else {
                is = openDefaultDictionary(context);
                flag_default = true;
            }

            if (is == null) {
                return entries;
            }
            parseEntries(is, entries, flag_default);

            // Only the user file needs the second pass, because parsing the default resource
            // already set its sources as defaults.
            if (!flag_default) {
                // apply the default urls from the default dictionary
                is0 = openDefaultDictionary(context);
                applyOverrides(is0, entries);
            }
            return entries;
        }
        catch (Exception e) {
            return null;
        }
    }

    // save the editted web dictionary entries to file
    void saveEntries(final File file, List entries) {
        // Writes the list by hand as XML, leaving out any attribute equal to the WebDictEntry
        // constructor default, so parseEntries restores the same values. Only custom sources are
        // written, since the defaults come from the raw resource on each load.
        try {
            // createNewFile does nothing if the file exists, and FileOutputStream then truncates
            // it before writing.
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            String header = "<?xml version=\"1.0\"?>\n<list>\n";
            fos.write(header.getBytes());

            for (final WebDictEntry entry : (List<WebDictEntry>)entries) {
                String item = "  <item name=\"" + escapeXml(entry.name) + "\"";
                // Shortcut 'Z', enabled true and shift 0 match what parseEntries assumes when an
                // attribute is missing.
                if (entry.shortcut != 'Z') {   // default shortcut ?
                    item += " short=\"" + entry.shortcut + "\"";
                }
                if (!entry.enabled) { // default enable ?
                    item += " enable=\"false\"";
                }
                if (entry.shift > 0) {  // default shift ?
                    item += " shift=\"" + entry.shift + "\"";
                }
                if (entry.explain != null && entry.explain.length() > 0)
                    item += " explain=\"" + escapeXml(entry.explain) + "\"";
                // only the user's own url is saved
                if (entry.getCustomSrc() != null && entry.getCustomSrc().length() > 0)
                    item += "\n\t src=\"" + escapeXml(entry.getCustomSrc()) + "\"";

                item += "/>\n";
                fos.write(item.getBytes());
            }

            // The trailing XML comment lists each special character next to its escape.
            String footer = "</list>\n<!-- < &lt; > &gt; & &amp; \' &apos; \" &quot;-->\n";
            fos.write(footer.getBytes());

            fos.flush();
            fos.close();
        } catch (IOException e) {
            // Write failures are printed and are not passed on to the caller.
            e.printStackTrace();
        }
    }
}
