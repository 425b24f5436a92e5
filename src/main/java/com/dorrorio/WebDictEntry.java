/*
 * Holds one web dictionary: display name, explanation, shortcut character, shift, enabled flag and
 * two source addresses. getSrc prefers a non-empty custom source over the default one.
 */
package com.dorrorio;

class WebDictEntry {
    String name;
    String explain;
    private String defaultSrc;    // default URL
    private String customSrc;     // customSrc URL
    char shortcut;
    int shift;
    boolean enabled;

    String getSrc() {
        // 如果有自定义src，使用自定义src
        if (customSrc != null && customSrc.length() > 0)
            return customSrc;

        // 默认返回缺省网址
        return defaultSrc;
    }

    String getCustomSrc() {
        return customSrc;
    }

    void setDefaultSrc(String src) {
        defaultSrc = src;
    }

    /**
     * A custom source equal to the default is stored as null, so it is not saved as a user value.
     * This check only works once the default has been set.
     */
    void setCustomSrc(String src) {
        // 如果和缺省地址一致，使用缺省地址
        if (defaultSrc != null && defaultSrc.equals(src))
            customSrc = null;
        else
            customSrc = src;
    }

    WebDictEntry(String newName) {
        name = newName;
        explain = null;
        defaultSrc = null;
        customSrc = null;
        shortcut = 'Z';
        shift = 0;
        enabled = true;
    }
}
