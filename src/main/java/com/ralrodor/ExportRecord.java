package com.ralrodor;

public class ExportRecord {

    String name;
    String path;
    boolean selected;

    ExportRecord(String name, String path, boolean selected) {
        this.name = name;
        this.path = path;
        this.selected = selected;
    }

    void appendTo(StringBuilder sb) {
        sb.append(this.name);
        sb.append("','");
        sb.append(this.path);
        sb.append("','");
        char ch = this.selected ? 'T':'F';
        sb.append(ch);
    }
}
