/*
 * Appends a title, path and folder flag to a StringBuilder with ',' between the fields; title "A",
 * path "/b" and a folder give A','/b','T.
 */
package com.ralrodor;

public class ExportRecord {

    String title;
    String path;
    boolean wordFolder;

    ExportRecord(String title, String path, boolean wordFolder) {
        this.title = title;
        this.path = path;
        this.wordFolder = wordFolder;
    }

    void appendTo(StringBuilder sb) {
        sb.append(this.title);
        sb.append("','");
        sb.append(this.path);
        sb.append("','");
        char ch = this.wordFolder ? 'T':'F';
        sb.append(ch);
    }
}
