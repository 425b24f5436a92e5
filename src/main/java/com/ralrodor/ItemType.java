/*
 * Lists the kinds of folder items. Each kind has the extension text stored in the XML file, a
 * label string resource, a MIME type and an openable flag. The order of constants matters:
 * values() gives the label order for eAll, and fromMime returns the first match in that order.
 * getLabels and getTypeAt read the same array for a scope, so a position picked from the labels
 * maps back to the same type.
 */
package com.ralrodor;

import android.content.Context;

import com.belmeza.R;

enum ItemType {
	eAuto("auto",			R.string.myfolder_type_detect,		"",														true),
    eDirectory("directory",	R.string.myfolder_type_directory,	"text/xml",												true),
	eWordFolder("folder",	R.string.myfolder_type_folder,		"text/xml",												true),
	eText("txt",			R.string.myfolder_type_text,		"text/plain",											true),
	eHtml( "html",			R.string.myfolder_type_html,		"text/html",											true),
		
	eWord( "doc",			R.string.myfolder_type_word,		"application/msword",									true),
	eDocx( "docx",			R.string.myfolder_type_docx,		"application/vnd.openxmlformats-officedocument.wordprocessingml.document", true),

	eExcel( "xls",			R.string.myfolder_type_excel,		"application/vnd.ms-excel",								true),
	eXlsx( "xlsx",			R.string.myfolder_type_xlsx,		"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", true),

	ePowerpoint("ppt",		R.string.myfolder_type_ppt,			"application/vnd.ms-powerpoint",						true),
	ePDF( "pdf",			R.string.myfolder_type_pdf,			"application/pdf",										true),

	eWordBook("word book",	R.string.myfolder_type_wordbook,	"text/plain",											true),
	eURL("url",				R.string.myfolder_type_url,			"",														false),
	eGoogleDrive("drive",	R.string.myfolder_type_googledrive,	"",														true),
	
	eRtf("rtf",				R.string.myfolder_type_rtf,			"application/rtf",										true),

	eImage("image",			R.string.myfolder_type_image,		"image/*",												true),
	eVideo("video",			R.string.myfolder_type_video,		"video/*",												true),
    eAudio("audio",			R.string.myfolder_type_audio,		"audio/x-wav",											true),
    ;
    
    /**
     * eWord here is a scope and is separate from the eWord document type constant.
     */
    static enum ItemScope { eAll, eNew, eWord }

    /**
     * The choices for eNew, in label order; getTypeAt indexes this same array.
     */
    private final static ItemType[] newItemTypes = {eHtml, eText, eDocx, eWordBook, eWordFolder, eDirectory};
    private final static ItemType[] wordItemTypes = {eWordBook, eWordFolder};
	
    int labelResId;
	String extension;
	String mimeType;
	boolean openable;
	
    public static String[] getLabels(Context context, ItemScope scope) {
        ItemType all[];
        switch(scope) {
            case eNew:
                all = newItemTypes;
                break;
            case eWord:
                all = wordItemTypes;
                break;
            default:
                all = values();
        }
		String [] labels = new String[all.length];
		for(int i = 0; i < all.length; i++)
			labels[i] = context.getString(all[i].labelResId);
		return labels;
	}


	/**
	 * Tries in turn the empty string, an exact MIME match, the bare "xml", and then the part
	 * before the slash. The first match wins, so "text/xml" gives eDirectory and "text/plain"
	 * gives eText. Example: "text/csv" has prefix "text" and also yields eDirectory, and
	 * "image/png" yields eImage. Anything with no slash and no match yields eAuto.
	 */
	static ItemType fromMime(String mimeType) {
		// empty means word book
		if(mimeType.length() == 0) return ItemType.eWordBook;
		ItemType[] ts = ItemType.values();
		// first try explicit "known" mime types
		for(ItemType t: ts) {
			if(t.mimeType.equals(mimeType)) return t;
		}
		// is it a word folder?
		if(mimeType.equals("xml")) return ItemType.eWordFolder;
		// else, try guessing based on type
    	int slash = mimeType.indexOf("/");
    	if(slash != -1) {
    		String prefix = mimeType.substring(0, slash);
    		for(ItemType t: ts) {
    			if(t.mimeType.startsWith(prefix)) return t;
    		}
    	}
		return ItemType.eAuto;
	}
	
	public String getExtension() { return extension; }
	String getMimeType() { return mimeType; }

    ItemType(String ex, int l, String m, boolean op) {
		extension = ex;
		labelResId = l;
		mimeType = m;
		openable = op;
	}

	/**
	 * position must lie inside the scope's array (6 for eNew, 2 for eWord, 18 otherwise), or an
	 * ArrayIndexOutOfBoundsException is thrown.
	 */
	static ItemType getTypeAt(ItemScope scope, int position) {
		switch(scope) {
			case eNew: {
				return newItemTypes[position];
			}
			case eWord: {
				return wordItemTypes[position];
			}
			default: {
				return values()[position];
			}
		}
	}
}
