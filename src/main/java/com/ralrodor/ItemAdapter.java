/*
 * Binds ClassifyItem entries to list rows and lets the user edit a row's date and flags in a
 * dialog. getView reuses row views through a RowHolder kept in the view tag and fills the title,
 * subtitle, counts and date from the item. It also wires click listeners, and each view that gets
 * a listener carries the item under R.id.tag_show_content so the listener can find it. Flags set
 * by the owner (selection, detail, dates, explanation, checkboxes) decide which parts show and
 * which views take clicks. Setters that call notifyDataSetChanged redraw at once; the others apply
 * on the next bind. The date editor writes back into the item and raises dirty.
 */
package com.ralrodor;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmeza.R;

import app.speech.AppUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Rows for ClassifyItem entries. The date dialog and markSelected set dirty, but nothing here saves
 * the changes.
 */
class ItemAdapter extends ArrayAdapter {
    /**
     * When false, labels are never shown as subtitles, whatever the item holds.
     */
    private boolean showExplain;
    // show icon; only title and subtitle are clickable
    private boolean detailMode;
    // show date field
    private boolean showDates;
    // set when an item has been changed
    boolean dirty;
    // respond to clicks in row
    private View.OnClickListener rowClickListener;
    /**
     * Gets clicks on the modify button outside selection mode. The button carries its item under
     * R.id.tag_show_content.
     */
    private View.OnClickListener modifyListener;
    // item last opened, its icon is drawn as open
    static ClassifyItem lastSelected;

    /**
     * Makes the whole row a single click target, and the modify button shows a checkbox for
     * item.selected unless checkingDisabled is set.
     */
    boolean selectionMode;

    // in selection mode, show icons instead of checkboxes
    boolean checkingDisabled;

    private boolean showCheckboxes;

    // icon tint colors, picked by name hash
    private final int colorPalette [ ] = {
            0xEA0000, 0xEC6600, 0xEFEF00, 0x00DA00, 0x0000EA, 0x8000EF,
            0xFA8C83, 0xFDA930, 0xF3FF7F, 0x85FA5D, 0x6969FA, 0xFF80FF,
            0xEA3000, 0xEC9600, 0xEFEF30, 0x00DA30, 0x0030EA, 0x8030EF,
            0xFABC83, 0xFDA960, 0xF3FFAF, 0x85FA8D, 0x9969FA, 0xFFB0FF,
            0xEA6000, 0xECB600, 0xEFEF60, 0x00DA60, 0x0060EA, 0x8060EF,
            0xFAEC83, 0xFDA990, 0xF3FFEF, 0x85FABD, 0xC969FA, 0xFFE0FF,
            0xEF0060, 0x800000, 0x9A9A1B, 0x008000, 0x0080FF, 0xFF00FF,
    };

    /**
     * Picks a drawable by item type and tints it from the palette using the name hash. An item
     * counts as last opened when its name hash equals lastSelected's, which switches word books
     * and the fallback types to the open book. Folders and links ignore it. A null lastSelected,
     * or a lastSelected whose name throws, gives 0.
     */
    private void setIcon(ImageView icon, ClassifyItem it) {
        int sample = it.name != null ? it.name.hashCode() : 0;
        int selectedHash;
        try {
            selectedHash = lastSelected != null ? lastSelected.name.hashCode() : 0;
        } catch(Exception e) {
            selectedHash = 0;
        }
        boolean isTapped = selectedHash == sample;
        // draw an icon corresponding to type of file
        if (it.type == ItemType.eDirectory) {
            icon.setImageResource(R.drawable.folder_icon);
        } else if(it.type == ItemType.eWordFolder) {
            icon.setImageResource(R.drawable.folder2_icon);
        } else if(it.type == ItemType.eURL || it.type == ItemType.eGoogleDrive) {
            icon.setImageResource(R.drawable.web_link);
        } else if (it.type == ItemType.eWordBook) {
            icon.setImageResource(isTapped ? R.drawable.word_openbook : R.drawable.word_book);
        } else {
            icon.setImageResource(isTapped ? R.drawable.word_openbook : R.drawable.new_document);
        }
        // fill with a color based on the file name
        int iconColor = colorPalette[Math.abs(sample) % colorPalette.length];
        float[] iconHsvColor = new float[3];
        Color.colorToHSV(iconColor, iconHsvColor);
        // make it tranparent
        int transparentColor = 0x9F;
        icon.setColorFilter(Color.HSVToColor(transparentColor, iconHsvColor));
        icon.setBackgroundResource(R.drawable.iv_bg_oval);
    }

    /**
     * Tints the date badge by the first state that matches: hidden, then read, then auto-open,
     * then checkbox mode, then the default. Example: a hidden item that is also read gets the
     * hidden color.
     */
    private void setDateBackground(TextView v, ClassifyItem ee) {
        v.setBackgroundResource(R.drawable.date_frame);
        // choose background color scheme
        int color;
        if (!ee.visible) color = 0xBBC33C;
        else if (ee.checked) color = 0xD01314;
        else if (ee.autoOpen) color = 0xBB3CC3;
        else if (showCheckboxes) color = 0x0AA00A;
        else color = 0x019E97;
        // make it tranparent, use Android Drawable system
        float[] iconHsvColor = new float[3];
        Color.colorToHSV(color, iconHsvColor);
        // MULTIPLY blends the color into the date_frame drawable instead of replacing it.
        v.getBackground().setColorFilter(Color.HSVToColor(0x9F, iconHsvColor), PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Names and labels are rendered as HTML, so tags in them format the text and entities are
     * decoded. Legacy mode on API 24 and later matches the one-argument call used before that.
     */
    private Spanned toHtmlText(String in) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(in, Html.FROM_HTML_MODE_LEGACY);
        } else {
            //noinspection deprecation
            return Html.fromHtml(in);
        }
    }

    private class RowHolder {
        ImageView modifyButton;
        TextView title;
        ImageView icon;
        TextView subtitle;
        TextView countText;
        TextView dateText;
        LinearLayout rowLayout;
    }

    /**
     * Also clears checkingDisabled and detailMode and redraws, so callers must set those again
     * after switching if they need them.
     */
    void setSelectionMode(boolean mode) {
        selectionMode = mode;
        checkingDisabled = false;
        detailMode = false;
        this.notifyDataSetChanged();
    }

    boolean isDetailMode() {    return detailMode; }

    /**
     * When off, the date badge is hidden and takes no edit clicks.
     */
    void setShowDates(boolean value, boolean refresh) {
        showDates = value;
        if (refresh) this.notifyDataSetChanged();
    }

    /**
     * A new list of the adapter's items in display order. The items themselves are shared with the
     * adapter.
     */
    List getAllItems() {
        List items = new ArrayList();
        int len = this.getCount();
        for(int i = 0; i < len; i++) {
            items.add((ClassifyItem) this.getItem(i));
        }
        return items;
    }

    /*
     Set the checked state of all items
     */
    void setAllChecked(boolean value) {
        // Marks every row through its selected flag, which selection mode draws as a checkbox. This
        // does not redraw, so call notifyDataSetChanged afterwards.
        int len = this.getCount();
        for(int i = 0; i < len; i++) {
            ClassifyItem e = (ClassifyItem) this.getItem(i);
            if (e != null) {
                e.selected = value;
            }
        }
    }

    void setModifyListener(View.OnClickListener l) {
        modifyListener = l;
    }

    /*
     Set a listener for clicks on a row, or on its title and subtitle in detail mode.
     */
    void setRowClickListener(View.OnClickListener l) {
        rowClickListener = l;
    }

    // display checkboxes for showing/hiding entries
    void setShowCheckboxes(boolean shows) {
        // Applies on the next bind. It also decides whether the edit dialog offers the enable and
        // auto-open boxes.
        showCheckboxes = shows;
    }

    // Mark an entry as last opened and stamp it with the current time
    void markSelected(ClassifyItem entry) {
        // entry must not be null. The open-book icon for the new lastSelected appears only once
        // rows are bound again, since nothing here redraws.
        lastSelected = entry;
        entry.date = System.currentTimeMillis();
        dirty = true;
    }

    void setShowExplain(boolean value, boolean refresh) {
        showExplain = value;
        if (refresh) this.notifyDataSetChanged();
    }

    /**
     * No redraw here; the mode applies when rows are next bound.
     */
    void setDetailMode(boolean value) {
        detailMode = value;
    }

    /**
     * A null or empty list leaves the adapter empty.
     */
    void setItems(List items) {
        clear();
        if (items != null && items.size() > 0) {
            this.addAll(items);
        }
        this.notifyDataSetChanged();
    }

    /**
     * ArrayAdapter keeps the given list as its backing store, so clear and addAll in setItems
     * change that list.
     */
    ItemAdapter(Context context, List resources) {
        super(context, R.layout.my_folder_list_row, resources);
        this.inflater = LayoutInflater.from(context);
        this.showExplain = true;
        this.detailMode = false;
        this.showDates = true;
        this.dirty = false;
        this.rowClickListener = null;
        this.modifyListener = null;
        this.selectionMode = false;
        this.checkingDisabled = false;
        this.showCheckboxes = false;
    }

    private LayoutInflater inflater;

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes when items move.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The height every row gets back outside detail mode.
        int layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        RowHolder holder;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.my_folder_list_row, parent, false);
            holder = new RowHolder();
            holder.modifyButton = convertView.findViewById(R.id.modify);
            holder.title = convertView.findViewById(R.id.row1_text_view);
            holder.icon = convertView.findViewById(R.id.icon);
            holder.subtitle = convertView.findViewById(R.id.row2_text_view);
            holder.countText = convertView.findViewById(R.id.tvWordNumber);
            holder.dateText = convertView.findViewById(R.id.tvDate);
            holder.rowLayout = convertView.findViewById(R.id.row_linear_layout);
            convertView.setTag(holder);
        } else {
            holder = (RowHolder) convertView.getTag();
            // A recycled row keeps the height its layout params had. Outside detail mode it is set
            // back to wrap content; in detail mode it is left unchanged.
            if (!detailMode) {
                // reset the height of a recycled row
                ViewGroup.LayoutParams params = convertView.getLayoutParams();
                if (params.height != layoutHeight) {
                    params.height = layoutHeight;
                    convertView.setLayoutParams(params);
                }
            }
        }
        // A position past the end returns the view without filling it.
        if (position >= getCount()) return convertView;
        
        ClassifyItem item = (ClassifyItem) this.getItem(position);
        if (item != null) {
            if (item.name != null && item.name.length() > 0) {
                holder.title.setText(toHtmlText(item.name));
                // defaultFontSize is used as the title text size, and the subtitle uses 70% of it.
                holder.title.setTextSize(AppUtil.defaultFontSize);
                holder.title.setVisibility(View.VISIBLE);
            } else {
                holder.title.setVisibility(View.GONE);
            }
            if (showExplain == true && item.label != null && item.label.length() > 0) {
                holder.subtitle.setText(toHtmlText(item.label));
                holder.subtitle.setTextSize(AppUtil.defaultFontSize*0.7f);
                holder.subtitle.setVisibility(View.VISIBLE);
            } else {
                holder.subtitle.setVisibility(View.GONE);
            }

            // Position 0 is tested first, so a single row gets the top panel; with two rows the
            // second gets the bottom panel.
            if (position == 0) {
                holder.rowLayout.setBackgroundResource(R.drawable.panel_top_selector);
            } else if (position == this.getCount() - 1) {
                holder.rowLayout.setBackgroundResource(R.drawable.panel_bottom_selector);
            } else {
                holder.rowLayout.setBackgroundResource(R.drawable.panel_mid_selector);
            }
            // in selection mode the modify button shows a checkbox
            if (selectionMode && !checkingDisabled) {
                // With checkingDisabled set, selection mode keeps the type icon instead of the
                // checkbox.
                holder.modifyButton.setImageResource(item.selected ? R.drawable.checkbox_checked : R.drawable.checkbox_unchecked);
                holder.modifyButton.clearColorFilter();
            } else {
                setIcon(holder.modifyButton, item);
            }
            if (selectionMode) {
                // position is ignored, whole row is active
                holder.modifyButton.setClickable(false);
            } else {
                // Enable modify button
                holder.modifyButton.setClickable(true);
                holder.modifyButton.setTag(R.id.tag_show_content, item);
                holder.modifyButton.setOnClickListener(modifyListener);
            }

            // Example: order 5 on a read item gives "®\n5" over two lines. Order 0 on an unread
            // item gives empty text.
            String counts = "";
            if (item.getOrder() > 0) {
                counts = String.valueOf(item.getOrder());
            }
            if (item.checked) {
                if (counts.length() > 0) counts = "\u00AE\n" + counts;
                else counts = "\u00AE";
            }
            holder.countText.setText(counts);

            if (showDates) {
                holder.dateText.setText(item.formatShortDate());
                // Red text marks read items and blue marks the others.
                holder.dateText.setTextColor(item.checked ? Color.RED : Color.BLUE);
                holder.dateText.setVisibility(View.VISIBLE);
                setDateBackground(holder.dateText, item);

                if (selectionMode) {
                    // position is ignored, whole row is active
                    holder.dateText.setClickable(false);
                } else {
                    // Enable date button
                    holder.dateText.setClickable(true);
                    holder.dateText.setTag(R.id.tag_show_content, item);
                    holder.dateText.setOnClickListener(editListener);
                }
            } else {
                holder.dateText.setText("");
                holder.dateText.setVisibility(View.GONE);
            }
            // In detail mode only the title and subtitle are clickable.
            if (detailMode) {
                holder.icon.setVisibility(View.VISIBLE);

                holder.rowLayout.setClickable(false);

                // setOnClickListener makes the title and subtitle clickable again after a
                // non-detail bind turned that off.
                holder.title.setTag(R.id.tag_show_content, item);
                holder.title.setOnClickListener(rowClickListener);

                holder.subtitle.setTag(R.id.tag_show_content, item);
                holder.subtitle.setOnClickListener(rowClickListener);
            } else {
                holder.icon.setVisibility(View.GONE);

                // Listeners left from an earlier detail bind stay attached, but a view that is not
                // clickable does not deliver clicks.
                holder.title.setClickable(false);

                holder.subtitle.setClickable(false);

                // Allow clicking on any part of row
                holder.rowLayout.setClickable(true);
                holder.rowLayout.setTag(R.id.tag_show_content, item);
                holder.rowLayout.setOnClickListener(rowClickListener);
            }
        }
        return convertView;
    }

    // modal dialog is already open
    private boolean dialogOpen = false;
    // selected date in milliseconds
    private long selectedDate = 0;

    // Date editor for row
    private View.OnClickListener editListener = new View.OnClickListener() {
        // Stores the picked day at local midnight, dropping the time of day, and shows it on the
        // button as yyyy-MM-dd. The month is zero-based, as DatePicker supplies it.
        private void applyPickedDate(Button n, DatePicker picker, int mYear, int mMonth, int mDay) {
            final Calendar c = Calendar.getInstance();
            c.set(Calendar.YEAR, mYear);
            c.set(Calendar.MONTH, mMonth);
            c.set(Calendar.DAY_OF_MONTH, mDay);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            Date date = c.getTime();
            selectedDate = date.getTime();
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            n.setText(df.format(selectedDate));
        }
        private void showDatePicker(Button n, View v) {
            try{
                // The picker opens on the current day, not on the item's date.
                final Calendar c = Calendar.getInstance();
                int mYear = c.get(Calendar.YEAR);
                int mMonth = c.get(Calendar.MONTH);
                int mDay = c.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog d = new DatePickerDialog(inflater.getContext(), (picker, mYear1, mMonth1, mDay1) -> applyPickedDate(n, picker, mYear1, mMonth1, mDay1), mYear, mMonth, mDay);
                d.show();
            } catch (Exception e) {
            }
        }
        // Copies the dialog state into the tagged item and counts only real differences, so
        // confirming without changes neither redraws nor sets dirty. Boxes not shown because
        // showCheckboxes is off still hold the item's values and so change nothing.
        private void onDialogConfirm(View v, CheckBox readbox, CheckBox enablebox, CheckBox autoOpenBox, DialogInterface dialogI, int which) {
            try {
                ClassifyItem item = (ClassifyItem)v.getTag(R.id.tag_show_content);
                if (item != null) {
                    boolean changed = false;
                    if (item.date != selectedDate) {
                        item.date = selectedDate;
                        changed = true;
                    }
                    if (readbox.isChecked() != item.checked) {
                        item.checked = readbox.isChecked();
                        changed = true;
                    }
                    if (enablebox.isChecked() != item.visible) {
                        item.visible = enablebox.isChecked();
                        // enabled state changed, clear the cache
                        ClassifyManager.clearCache();
                        changed = true;
                    }
                    if (autoOpenBox.isChecked() != item.autoOpen) {
                        item.autoOpen = autoOpenBox.isChecked();
                        changed = true;
                    }
                    if (changed) {
                        notifyDataSetChanged();
                        dirty = true;
                    }
                }
            } catch (Exception e) {
            }
        }
        private void cancelDialog(DialogInterface dialogI, int which) {
            // close without changes
            dialogI.cancel();
        }
        // Builds the edit dialog for the item tagged on the date view: a date button, a read box,
        // and in checkbox mode the enable and auto-open boxes.
        @Override
        public void onClick(final View v) {
            if (dialogOpen)
                return;
            dialogOpen = true;
            AlertDialog.Builder alert = null;
            try {
                ClassifyItem ee = (ClassifyItem) v.getTag(R.id.tag_show_content);

                alert = new AlertDialog.Builder(inflater.getContext());

                LinearLayout lay = new LinearLayout(inflater.getContext());
                lay.setOrientation(LinearLayout.VERTICAL);

                LinearLayout horiz = new LinearLayout(inflater.getContext());
                horiz.setOrientation(LinearLayout.HORIZONTAL) ;

                TextView label = new TextView(inflater.getContext());
                label.setText(R.string.test_date);

                horiz.addView(label);

                final Button dateButton = new Button(inflater.getContext());
                dateButton.setText(ee.formatFullDate());
                
                // Word books have the date button disabled, so selectedDate stays equal to the
                // item's date and confirming leaves it as it was.
                selectedDate = ee.date;

                if (ee.type != ItemType.eWordBook) {
                    dateButton.setOnClickListener((it)-> showDatePicker(dateButton, it));
                } else {
                    // date can't be edited for word books
                    dateButton.setEnabled(false);
                }
                horiz.addView(dateButton);
                lay.addView(horiz);

                final CheckBox readCheck = new CheckBox(inflater.getContext());
                readCheck.setText(R.string.mynote_read);
                readCheck.setChecked(ee.checked);
                lay.addView(readCheck);

                final CheckBox enableBox = new CheckBox(inflater.getContext());
                enableBox.setText(R.string.mynote_enable);
                enableBox.setChecked(ee.visible);
                // Tied to show check boxes mode
                if (showCheckboxes) {
                    lay.addView(enableBox);
                }

                final CheckBox autoOpenBox = new CheckBox(inflater.getContext());
                autoOpenBox.setText(R.string.mynote_autoopen);
                autoOpenBox.setChecked(ee.autoOpen);
                // Tied to show check boxes mode
                if (showCheckboxes) {
                    lay.addView(autoOpenBox);
                }

                alert.setView(lay);

                // OK applies the edits through onDialogConfirm; Cancel only closes the dialog.
                alert.setPositiveButton(R.string.ok, (dialogInterface, i) -> onDialogConfirm(v, readCheck, enableBox, autoOpenBox, dialogInterface, i));

                alert.setNegativeButton(R.string.cancel, (dialogInterface, i) -> cancelDialog(dialogInterface, i));

                alert.show();
			} catch (Exception e) {
                // Just fail the attempt edit date/printed
            }
            // Runs after show and after a failed build alike, so the guard never stays set.
            dialogOpen = false;
        }
    };

}
