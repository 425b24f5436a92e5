/*
 * Builds a popup action menu for one word entry, held as a map of string keys, and sends each
 * chosen item to a dialog or an activity: a web lookup, a note document, a copy into a word book
 * file, an edit, or a delete. Callers set it up with configure and setDeleteListener, then call
 * show with the entry, which stores it in the word field that every later menu action reads. Edits
 * and deletes are not saved here; they are reported through EditListener and RemoveListener.
 * Copies and new entries are written directly with WordBook.saveEntry into a file picked from
 * ClassifyManager's book list.
 */
package app.popup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.belmeza.R;
import com.belmeza.word_notebook;
import com.ralrodor.ClassifyManager;
import com.dorrorio.to_web_activity;

import app.speech.AppUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.data.WordBook;
import app.data.WordSelector;

public class WordMenu {
    /**
     * Called from confirmDelete with the entry that was last passed to show.
     */
    public static interface RemoveListener { // 削除
       void onRemoved(Map<String, String> srcWord);
    }
    /**
     * The id argument is the bit mask built in saveEdit: 8 for word or kana, 1 for user text, 4
     * for tense, 2 for system text. newWord is null when the edit changed srcWord in place.
     */
    public static interface EditListener { // 編集
       void onChanged(int id, Map<String, String> srcWord, Map<String, String> newWord);
    }

    /**
     * Used to build every dialog, read resources and start activities, so it must stay valid while
     * the menu can be shown.
     */
    protected Context context = null; // context
    private ActionMenu actionMenu = null; 
    /**
     * The current entry, set by show and read by every menu action and by saveEdit.
     */
    private Map<String, String> word = null;
    /**
     * Never assigned in this class, so it stays null unless set elsewhere. When it is non-null,
     * dialogs switch to an overlay window type and started activities get FLAG_ACTIVITY_NEW_TASK.
     */
    private View anchorView = null; // アンカービュー
    private RemoveListener removeListener = null; 
    private EditListener editListener = null;
    private boolean canEdit = false; // 編集可能か
    private boolean fullAccess = false; // 全項目を編集可能か
    /**
     * Star colour index. showPutDialog loads it from the "Mk" key, pickIcon changes it, and
     * saveNewWord writes it back as one digit character.
     */
    private int iconIndex = 0; // アイコン

    //Constructor   
    public WordMenu(Context context) {
        // Item ids here are the case values in onMenuItem. The dictionary item (id 0) is only
        // added when a network is connected at construction, so a menu built offline never offers
        // it.
        this.context = context;
        // メニューを作る
        actionMenu = new ActionMenu(context, 0);
        if(AppUtil.isNetworkConnected(context)){
           actionMenu.addItem(0, R.string.dictionary);
        }
        actionMenu.addItem(2, R.string.notebook); // ノート
        actionMenu.addItem(4, R.string.put_on_classify); // 単語帳にコピー
        actionMenu.addItem(5, R.string.edit_name); // 修正
        // Edit and delete start hidden. show toggles edit (5) for each entry, and
        // setDeleteListener toggles delete (6).
        actionMenu.getItemView(5).setVisibility(View.GONE);
        actionMenu.addItem(6, R.string.delete_name); // 削除
        actionMenu.getItemView(6).setVisibility(View.GONE);
        actionMenu.setOnItemClickListener((menu, id) -> onMenuItem(menu,id));
        actionMenu.setDefaultItem(4);
    }
    
    /////////////////
    // バインディング
    ////////////////
    private void onMenuItem(ActionMenu menu, int id){
        // Every action reads this.word, which show sets just before the menu appears.
        switch (id){
        case 2: // ノート
            openWord(this.word);
            break;
        case 4: // 単語帳にコピ
            showBookPicker();
            break;
        case 5: // 修正
            showEditDialog();
            break;
        case 6: // 削除
            showDeleteDialog();
            break;
        case 0: // web
            openWebView(this.word, null); 
            break;
        }
    }
    
    /////////////////////
    // 用語集に保存する
    /////////////////////
    private void showBookPicker(){
        // 保存先の単語帳
        ClassifyManager mgr = new ClassifyManager();
        // An empty list means there is nowhere to copy to, so the user gets a hint and no dialog
        // opens.
        ArrayList<String> list = mgr.loadBookNames();
        if (list.size() == 0){
           AppUtil.showToastFromResource(this.context, R.string.no_word_book_hint);
           return;
        }
 
        //    選択/作成
        CharSequence[] bkAry = list.toArray(new CharSequence[list.size()]);
        // Tapping a name passes its list position to copyToBook, which asks the same
        // ClassifyManager for that file.
        Dialog dlg = new AlertDialog.Builder(context)
            .setTitle(R.string.put_on_classify) // 単語帳／
            .setIcon(R.drawable.import_file)
            .setItems(bkAry, (dialog, which) -> copyToBook(mgr, dialog, which))
            .create();
        if(anchorView != null){
            // オーバーレイウィンドウとして表示
            try{
                Window window = dlg.getWindow();
                if(window != null){
                   // Overlay windows use TYPE_APPLICATION_OVERLAY from Android O on and
                   // TYPE_SYSTEM_ALERT before it. Any failure while setting the type is ignored
                   // and the dialog is shown as a normal window.
                   window.setType((Build.VERSION.SDK_INT >=
                           Build.VERSION_CODES.O)?WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY:WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                }
            }catch(Exception ex){
            }
        }
        dlg.show();
    }
    private void copyToBook(ClassifyManager mgr, DialogInterface dlg, int which){
        dlg.dismiss();
        File path = mgr.getFileAt(which); // 単語帳名
        // The current entry is saved as it is, with no fields changed. Only a failed save gives
        // feedback.
        Map<String, String> nWord = this.word;
        if(!WordBook.getInstance().saveEntry(nWord, path))
                 AppUtil.showToastFromResource(context, R.string.copy_failure); //保存にしっぱい
    }

    /////////////////
    // 項目を追加する
    /////////////////
    public void showPutDialog(Map<String, String> mp){
        // 表示の準備
        ClassifyManager mgr;
        mgr = new ClassifyManager();
        // Same guard as showBookPicker: with no word books, the form is not shown.
        ArrayList<String> list = mgr.loadBookNames();
        if (list.size() == 0){
           AppUtil.showToastFromResource(this.context, R.string.no_word_book_hint);
           return;
        }

        //    単語帳 1
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        final Spinner  sp1 = new Spinner(context);
        //    単語帳の まえに 説明 2
        TextView label1 = new TextView(context);
        label1.setText(R.string.myclassify);
        layout.addView(label1);
        //    単語帳 3
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                    android.R.layout.simple_spinner_dropdown_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp1.setAdapter(adapter);
        sp1.setPromptId(R.string.myclassify);
        // Preselects the book that WordBook has open, if that name is in the list. Otherwise the
        // spinner keeps its first entry.
        String openFile = WordBook.getInstance().getCurrentSource();
        if(openFile != null){
           int idx = list.indexOf(openFile);
           if(idx != -1) sp1.setSelection(idx);
        }
        layout.addView(sp1);
        // 単語名
        LinearLayout lnr2 = new LinearLayout(context);
        lnr2.setOrientation(LinearLayout.HORIZONTAL);
        TextView label2 = new TextView(context);
        label2.setText(R.string.aword);
        final ImageView iv2 = new ImageView(context);
        // color
        iconIndex = (mp.containsKey("Mk"))? mp.get("Mk").charAt(0)-'0':0;
        AppUtil.setStarSwatch(iv2, iconIndex, true);
        lnr2.addView(label2);
        int td = context.getResources().getDimensionPixelSize(R.dimen.main_button_size);
        LinearLayout.LayoutParams spImg2 = new LinearLayout.LayoutParams(td, td);
        spImg2.leftMargin = td;
        lnr2.addView(iv2, spImg2);
        layout.addView(lnr2);
        // onClick
        iv2.setOnClickListener(view->pickIcon(iv2, view)); 
        // The word name field starts empty, while the kana field below is filled from "Hr" and the
        // tense field starts empty.
        final EditText det2 = new EditText(context);
        layout.addView(det2);
        TextView label3 = new TextView(context);
        label3.setText(R.string.hiragana);
        layout.addView(label3);
        final EditText det3 = new EditText(context);
        det3.setText(mp.get("Hr"));
        layout.addView(det3);
        TextView label4 = new TextView(context);
        label4.setText(R.string.tense);
        layout.addView(label4);
        final EditText det4 = new EditText(context);
        layout.addView(det4);
        String s;
        // The system text is shown read-only, and only when the entry has both "UsI" and "Ch". If
        // only "Ch" exists, it goes into the editable user field below instead.
        if(mp.containsKey("UsI") && mp.containsKey("Ch")){
           TextView label5 = new TextView(context);
           label5.setText(R.string.sys_explain);
           layout.addView(label5);
           EditText det5 = new EditText(context);
           s = mp.get("Ch");
           det5.setText(s);
           //編集不可
           det5.setInputType(InputType.TYPE_NULL);
           det5.setTextIsSelectable(true);
           det5.setTextColor(Color.GRAY);
           layout.addView(det5);
        }
        TextView label6 = new TextView(context);
        label6.setText(R.string.user_explain);
        layout.addView(label6);
        EditText det6 = new EditText(context);
        // The user text field prefers "UsI", then "Ch", then empty. saveNewWord requires it to be
        // non-empty.
        if(mp.containsKey("UsI")){
           s = mp.get("UsI");
        }else if(mp.containsKey("Ch")){
           s = mp.get("Ch");
        }else{
           s="";
        }
        det6.setText(s);
        det6.setHint(R.string.clipboard_auto_paste);
        layout.addView(det6);
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(layout);
        // The OK button passes every field plus the spinner and the manager to saveNewWord, which
        // reads them after the dialog closes.
        Dialog dlg = new AlertDialog.Builder(context)
            .setTitle(R.string.put_on_classify) // 単語帳に追加 
            .setIcon(R.drawable.import_file)
            .setView(scrollView)
            .setPositiveButton(R.string.ok, (dialog, which) -> 
                  saveNewWord(det6,det2,det3,det4,mgr,sp1,dialog,which))
            .setNegativeButton(R.string.cancel, (dialog, which) -> cancelPut(dialog, which))
            .create();
        if(anchorView != null){
            // オーバーレイウィンドウとして表示
            try{
                Window window = dlg.getWindow();
                if(window != null){
                   window.setType((Build.VERSION.SDK_INT >=
                           Build.VERSION_CODES.O)?WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY:WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                }
            }catch(Exception ex){
            }
        }
        dlg.show();
        // 仮名欄にフォーカス
        det3.requestFocus();
    }        

    private static void cancelPut(DialogInterface dlg, int which){
        dlg.cancel();
    }
    private void pickIcon(final ImageView iv, View view){
       AppUtil.showStarPopup(this.context, null, view, true, this.iconIndex, true,
               index -> setIconIndex(iv, index)); 
    }
    private void setIconIndex(ImageView iv, int index){
       // Ignores a pick of the star that is already set, so the swatch is only redrawn on a real
       // change.
       if(index != this.iconIndex){
           this.iconIndex = index;
           AppUtil.setStarSwatch(iv, index, true);
       }
    }
    private void saveNewWord(EditText det6, EditText det2, EditText det3, 
                  EditText det4, ClassifyManager mgr, Spinner sp, DialogInterface dlg, int which){
        // Builds a new map instead of changing the passed-in entry, so the source entry is left as
        // it was.
        dlg.dismiss();
        try{
           String s = det6.getText().toString().trim();
           // An empty user text skips the save and falls through to the error toast. Any exception
           // does the same.
           if(s.length() != 0){
               // Only the user text is HTML-escaped; word name, kana and tense are stored as typed
               // after trimming.
               s = AppUtil.escapeHtml(s);
               Map<String, String> tmp = new HashMap<String, String>();
               tmp.put("UsI", s);
               s = det2.getText().toString().trim(); //単語名
               tmp.put("JN", s);
               s = det3.getText().toString().trim(); // 仮名
               tmp.put("Hr", s);
               s = det4.getText().toString().trim(); // 時態
               tmp.put("Ts", s);
               // Writes iconIndex back as one character; for example index 3 gives '0'+3 = "3",
               // which showPutDialog reads back as 3.
               tmp.put("Mk", String.valueOf((char)('0'+ this.iconIndex)));
               // 保存
               File path = mgr.getFileAt(sp.getSelectedItemPosition());
               if(!WordBook.getInstance().saveEntry(tmp, path))
                  AppUtil.showToastFromResource(context, R.string.copy_failure); //保存にしっぱい
               // Returning here skips the generic error toast, which only shows for empty input or
               // an exception.
               return;
           }
        }catch(Exception ex){
        }
        AppUtil.showToastFromResource(context, R.string.err);
    }
    ///////////////
    // Dialog 表示
    ///////////////
    public void show(View view, Map<String, String>  _wdMap){
        // A null map is ignored and leaves the previous entry in place.
        if(_wdMap != null){
            this.word = _wdMap;
            View vw = actionMenu.getItemView(5); // 修正
            if(vw != null){
               // Edit is shown only if configure allowed editing and either full access is on or
               // the entry has no "USER" key.
               vw.setVisibility((canEdit && (fullAccess|| !word.containsKey("USER"))) ?
                                         View.VISIBLE :View.GONE);
            }
            actionMenu.show(view);
        }
    }

    /**
     * A non-empty ext replaces key as the file base name. For example ext "abc" checks abc.txt and
     * abc.docx in the notes folder. With both empty, the result is false.
     */
    public boolean hasSavedFile(String ext, String key){
        String path = AppUtil.getNotesDir(context, false);
        if(ext != null && ext.length() > 0){
            key = ext;
        }else if(key == null || key.length() == 0){
            return false;
        }
        if(path != null && (new java.io.File(path, key + ".txt").exists() ||
                                           new java.io.File(path, key + ".docx").exists())){ // Word用ノート
            return true;
        }
        return false;
    }

    private void saveAsText(Map<String, String> word, DialogInterface dlg, int id){
        dlg.dismiss();
        openDocument(word, false);
    }
    ////////////
    // Word用
    ///////////
    private void saveAsWord(Map<String, String> word, DialogInterface dlg, int id){
        dlg.dismiss();
        try{
            // created stays true only when the .docx is made here, so openDocument can delete it
            // again if no app can open it.
            boolean created = true;
            String path = AppUtil.getNotesDir(context, true);
            String name = word.get("Hr");
            // The file name is "Hr" with tags stripped, or "JN" when "Hr" is missing or empty.
            name = AppUtil.stripTags((name == null || name.length() == 0) ? word.get("JN") : name);
            File fp = new File(path, name + ".docx");
            if(!fp.exists()){
               // 空の Word 文書をコピーする
               InputStream ip = context.getResources().openRawResource(R.raw.empty_root);
               FileOutputStream op = new FileOutputStream(fp);
               try{
                   byte[] buf = new byte[1024];
                   int len;
                   while((len = ip.read(buf)) > 0) op.write(buf, 0, len);
               }catch (Exception ex){
               }finally{
                   try{
                      ip.close();
                      op.close();
                   }catch(Exception ex){
                   }
               }
            }else{
                created = false;
            }
            openDocument(word, created);
        }catch (Exception ex){
        }
    }
    public void openWord(Map<String, String> word){
        String name = word.get("Hr");
        if(name == null || name.length() == 0) name = word.get("JN");
        // "JN" is used when "Hr" is missing or empty. With neither key there is no name, so
        // nothing opens.
        if(name == null) return;
        name = AppUtil.stripTags(name);
        String path = AppUtil.getNotesDir(context, false);
        java.io.File fp = new java.io.File(path, name+".docx");
        // An existing .docx or .txt opens straight away. Otherwise the user picks WORD, TEXT or
        // cancel before any file is created.
        if(fp.exists() || new java.io.File(path, name+".txt").exists()){
           openDocument(word, false);
        }else{
           Dialog dlg = new AlertDialog.Builder(context)
            .setTitle(R.string.select_editor_notes)
            .setPositiveButton("WORD", (dialog, which)-> saveAsWord(word, dialog, which))
            .setNegativeButton("TEXT", (dialog, which)-> saveAsText(word, dialog, which))
            .setNeutralButton(R.string.cancel, (dialog, which)-> cancelSelect(dialog, which))
            .create();
           if(anchorView != null){
               try{
                   Window window = dlg.getWindow();
                   if(window != null){
                       window.setType((Build.VERSION.SDK_INT >=
                              Build.VERSION_CODES.O)?WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY:WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                   }
               }catch(Exception ex){
               }
           }
           dlg.show();
        }
    }
    /**
     * mDelete is true only when saveAsWord has just created the .docx. It lets the
     * ActivityNotFoundException handler remove that file again.
     */
    private void openDocument(Map<String, String> word, boolean mDelete){
        //open as Word Document
        String name = word.get("Hr");
        if(name == null || name.length() == 0) name = word.get("JN");
        if(name == null) return;
        String fileName = AppUtil.stripTags(name);
        String path = AppUtil.getNotesDir(context, false);
        java.io.File fp = new java.io.File(path, fileName+".docx");
        try{
           Intent intent = new Intent();
           // Only a .docx is passed to an outside viewer. A .txt note, or no file, opens the app's
           // word_notebook activity instead.
           if(fp.exists()){
               intent.setAction(Intent.ACTION_VIEW);
               Uri uri;
               if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                   intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                   uri = FileProvider.getUriForFile(context, "com.belmeza.provider", fp);
               }else{
                   uri = Uri.fromFile(fp);
               }
               intent.setDataAndType(uri,"application/msword");
           }else{
               intent.setClass(context, word_notebook.class);
               // a_name gets the raw name before stripTags, unlike the file name. a_info prefers
               // "UsI" over "Ch" and is left out when both are missing.
               intent.putExtra("a_name", name);
               // 自作語
               String info = (word.containsKey("UsI")) ? word.get("UsI") :
                          word.get("Ch");
               if(info != null) intent.putExtra("a_info", info);
           }
           // NEW_TASK lets the activity start from a non-activity context, as in the overlay case.
           if(this.anchorView != null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
           context.startActivity(intent);
        } catch (ActivityNotFoundException x) {
           Toast.makeText(context, "No application found which can open the file", Toast.LENGTH_SHORT).show();
           if(mDelete && fp.exists()) fp.delete(); // 作成したばかりのファイルを削除
        }catch (Exception ex){
        }
    }
    private static void cancelSelect(DialogInterface dlg, int which){
        dlg.cancel();
    }
    /**
     * name is a key into word, not a value. When empty, the lookup text is "Hr" or else "JN", and
     * with neither the method does nothing.
     */
    public void openWebView(Map<String, String> word, String name){
        if(name == null || name.length() == 0){
           name = word.get("Hr");
           if(name == null || name.length() == 0) name = word.get("JN");
           if(name == null || name.length() <= 0) return;
        }else
           name = word.get(name);
        // Html parsing removes markup, so the search key is plain text. If nothing is left after
        // parsing, no activity starts.
        String ret = toHtmlText(name).toString();
        if(ret.length() == 0) return;  

        Intent intent = new Intent(context, to_web_activity.class);
        Bundle bundle = new Bundle();

        bundle.putString("searchkey",ret);
        // The cast requires the entry to be a HashMap instance; it is passed whole to the web
        // activity.
        bundle.putSerializable("HashMap", (HashMap<String, String>)word);
        intent.putExtras(bundle);
        if(anchorView != null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    
    private Spanned toHtmlText(String name){
        if(android.os.Build.VERSION.SDK_INT >=
                    Build.VERSION_CODES.N){
            // FROM_HTML_MODE_LEGACY gives the same result as the one-argument form, which is used
            // before Android N.
            return Html.fromHtml(name, Html.FROM_HTML_MODE_LEGACY);
        }else{
            return Html.fromHtml(name);
        }
    }

    // 編集
    private void showEditDialog(){
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText editSys;
        String editString;
        TextView label0 = new TextView(context);
        label0.setText(R.string.aword);
        layout.addView(label0);
        final EditText editWord = new EditText(context);
        editString = word.get("JN");
        editWord.setText(editString); // 単語名
        // Without full access, the word and kana are shown but cannot be edited. saveEdit then
        // skips the block that renames the entry.
        if(!fullAccess){
            //編集不可
            editWord.setInputType(InputType.TYPE_NULL);
            editWord.setTextIsSelectable(true);
            editWord.setTextColor(Color.GRAY);
        }
        layout.addView(editWord);
        //---------------- 仮名
        TextView label1 = new TextView(context);
        label1.setText(R.string.hiragana);
        layout.addView(label1);
        final EditText editHira = new EditText(context);
        editString = word.get("Hr");
        editHira.setText(editString); // 平仮名
        if(!fullAccess){
            //編集不可
            editHira.setInputType(InputType.TYPE_NULL);
            editHira.setTextIsSelectable(true);
            editHira.setTextColor(Color.GRAY);
        }
        layout.addView(editHira);
        //--------------- 時態
        TextView label2 = new TextView(context);
        label2.setText(R.string.tense);
        layout.addView(label2);
        final EditText editTense = new EditText(context);
        if(word.containsKey("Ts")){
           editString = word.get("Ts"); // 時態
           editTense.setText(editString); 
        }
        layout.addView(editTense);

        TextView label4;
        // Only entries without "USER" get a system text field. Otherwise editSys stays null, and
        // saveEdit only reads it when the entry lacks "USER".
        if(!word.containsKey("USER")){
            label4 = new TextView(context);
            label4.setText(R.string.sys_explain);
            editSys = new EditText(context);
            if(word.containsKey("Ch")){
                editString = word.get("Ch");
                editSys.setText(editString); 
            }
            layout.addView(label4);
            layout.addView(editSys);
            editSys.requestFocus();
        }else{
            editSys = null;
        }
        // “自定義字句”
        TextView label5 = new TextView(context);
        label5.setText(R.string.user_explain);
        final EditText editUser = new EditText(context);
        // The user field shows "UsI", or "Ch" for a "USER" entry, since such entries keep their
        // own text in "Ch".
        if(word.containsKey("UsI")){
           editString = word.get("UsI");
           editUser.setText(editString); 
        }else if(word.containsKey("USER") && word.containsKey("Ch")){
           editString = word.get("Ch");
           editUser.setText(editString); 
        }
        // The user field is shown only with full access or an existing "UsI". Without full access
        // it is read-only. saveEdit only reads it under full access.
        if(fullAccess || word.containsKey("UsI")){
            if(!fullAccess){
               //編集不可
               editUser.setInputType(InputType.TYPE_NULL);
               editUser.setTextIsSelectable(true);
               editUser.setTextColor(Color.GRAY);
            }            
            layout.addView(label5);
            layout.addView(editUser);
            editUser.requestFocus();
        }
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(layout);
        new AlertDialog.Builder(context)
            .setTitle(R.string.edit_name)
            .setIcon(R.drawable.learnning_plan)
            .setView(scrollView)
            .setPositiveButton(R.string.ok, (dialog, which)-> 
                  saveEdit(editWord, editHira, editUser, editTense, editSys, dialog, which))
            .setNegativeButton(R.string.cancel, (dialog, which)-> cancelEdit(dialog, which))
            .show();
    }
    private static void cancelEdit(DialogInterface dlg, int which){
         dlg.cancel();
    }
    
    private void saveEdit(EditText editWord, EditText editHira, EditText editUser,
                         EditText editTense, EditText editSys, DialogInterface dlg,int id){
        dlg.dismiss();
        int ret = 0;
        // mds and nMap start as the same object as word. Edits go into mds, which may be switched
        // to a duplicate or to a new entry, while nMap keeps changing the original.
        Map<String, String> mds = word;
        Map<String, String> nMap = word;
        String newKana;
        String ss;
        // Without full access only tense and system text can change; word, kana and user text are
        // skipped.
        if(fullAccess){
            String newWord = editWord.getText().toString().trim();
            newKana = editHira.getText().toString().trim();
            if(newWord.length() <= 0 && newKana.length() <= 0){
                AppUtil.showToastFromResource(context, R.string.err);
            }else{
                // Assumes the entry has both "JN" and "Hr", because both are trimmed without a
                // null check.
                String oldWord = mds.get("JN").trim();
                ss = mds.get("Hr").trim();
                if(!newWord.equals(oldWord) || !newKana.equals(ss)){
                    // 変更
                    List<Map<String, String>> list = WordBook.getInstance().getEntries();
                    // If another entry already has the new word and kana, the edit is merged into
                    // it: it gets "Pk" "1", the original gets "Pk" "0", and the original's "UsI"
                    // moves over.
                    Map<String, String> tmp = WordBook.getInstance().findEntry(newWord, newKana);
                    if(tmp != null){ // 重複する項目
                        tmp.put("Pk", "1");
                        if(mds.containsKey("UsI")){
                           tmp.put("UsI", mds.get("UsI"));
                           if(!mds.containsKey("USER")){
                                nMap.remove("UsI");
                           }
                        }else if(mds.containsKey("Ch") && !mds.get("Ch").equals(tmp.get("Ch"))){
                           tmp.put("UsI", mds.get("Ch"));
                        }
                        nMap.put("Pk", "0");
                        mds = tmp;
                    }else if(!nMap.containsKey("USER")){// 通用項
                        // Renaming a shared entry does not change it. A copy marked "USER" is
                        // added to the end of the list with ID list size plus one, for example
                        // "42" when 41 entries exist. The original gets "Pk" "0" and loses its
                        // "UsI".
                        mds = new HashMap<String, String>(); // 新しい単語に追加する
                        mds.putAll(nMap);
                        mds.put("ID", Integer.toString(list.size() + 1));
                        mds.put("JN", newWord);
                        mds.put("Hr", newKana);
                        mds.put("USER", "1");
                        nMap.put("Pk", "0");
                        if(nMap.containsKey("UsI")){
                            nMap.remove("UsI");
                        }
                        list.add(mds);
                    }else{
                       mds.put("JN", newWord);
                       mds.put("Hr", newKana);
                    }
                    ret |= 8; // 変更した目印点
                }
            }
            // 自分の語彙
            ss = editUser.getText().toString().trim();
            if(ss.length() > 0){
                ss = AppUtil.escapeHtml(ss);
                // Shared entries keep user text in "UsI". "USER" entries keep it in "Ch" and drop
                // any "UsI". Either change sets bit 1.
                if(!mds.containsKey("USER")){
                     if(!mds.containsKey("UsI") || !ss.equals(mds.get("UsI"))){
                         mds.put("UsI", ss);
                         ret |= 1;
                     }
                }else if(!ss.equals(mds.get("Ch"))){
                     mds.put("Ch", ss);
                     if(mds.containsKey("UsI")) mds.remove("UsI");
                     ret |= 1;
                }
            }else if(mds.containsKey("UsI")){
                mds.remove("UsI");
                ret |= 1;
            }
        }
        // 時態
        ss = editTense.getText().toString().trim();
        if(ss.length() > 0){
             if(!ss.equals(mds.get("Ts"))){
                 mds.put("Ts", ss);
                 ret |= 4;
             }
        }else if(mds.containsKey("Ts")){ // 時態
             mds.remove("Ts");
             ret |= 4;
        }
        // システム説明
        if(mds == word || (mds != word && !mds.containsKey("USER"))){
           if(!word.containsKey("USER")){ //通用項
               ss = editSys.getText().toString().trim();
               if(ss.length() > 0){
                   ss = AppUtil.escapeHtml(ss);
                   if(mds.containsKey("Ch")){
                      if(!ss.equals(mds.get("Ch"))){
                         mds.put("Ch", ss);
                         ret |= 2;
                         // When useUsiKey is set, a changed system text clears "UsI" on edits
                         // without full access.
                         if(!fullAccess && WordSelector.getInstance().useUsiKey &&
                                        mds.containsKey("UsI")){
                               mds.remove("UsI");
                         }
                      }
                   }else{
                      mds.put("Ch", ss);
                      ret |= 2;
                   }
               }
            }
        }
        // onChanged runs only if some bit is set, and editListener must have been given to
        // configure. mds is passed as the new entry only when it is a different object from word.
        if(ret != 0){
            // 編集された！
            editListener.onChanged(ret, word, (mds== word)? null:mds);
        }
    }
    
    /**
     * The delete item appears only when visible is true. Any later confirmDelete calls the
     * listener given here, so a visible item needs a non-null listener.
     */
    public WordMenu setDeleteListener(boolean visible, RemoveListener listen){
        View vw = actionMenu.getItemView(6); // 削除
        if(vw != null){
           vw.setVisibility( (visible) ? View.VISIBLE :View.GONE);
        }
        this.removeListener = listen;
        return this;
    }
    /**
     * Values set here are only read by later show and edit calls, so configure should run before
     * show.
     */
    public WordMenu configure(boolean canEdit, boolean fullAccess, EditListener listener){
        this.canEdit = canEdit;
        this.fullAccess = fullAccess;
        this.editListener = listener;
        return this;
    }
    // 削除
    private void showDeleteDialog(){
        new AlertDialog.Builder(context)
            .setTitle(R.string.delete_name)
            .setIcon(R.drawable.delete_dark)
            .setPositiveButton(R.string.ok, (dialog, which)-> confirmDelete(dialog, which))
            .setNegativeButton(R.string.cancel, (dialog, which)-> cancelDelete(dialog, which))
            .show();
    }

    private void confirmDelete(DialogInterface dlg, int which){
        dlg.dismiss();
        // The entry itself is not removed here; the listener gets the current word map and does
        // the removal.
        removeListener.onRemoved(word);
    }
    private static void cancelDelete(DialogInterface dlg, int which){
        dlg.cancel();
    }
}
