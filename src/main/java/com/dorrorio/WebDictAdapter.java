/*
 * Binds web dictionary entries to list rows. Each row shows the entry name, its explanation when
 * showExplain is on (both rendered as HTML), a checkbox image that flips the entry's enabled flag,
 * and an icon visible only in edit mode. getView reuses row views through a ViewHolder kept in the
 * view tag, and it rebinds every listener and tag on each call because a recycled row may now show
 * a different entry. A checkbox toggle sets the package-visible changed flag, which callers can
 * read together with getItems to collect the edited list.
 */
package com.dorrorio;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmeza.R;

import app.speech.AppUtil;

import java.util.ArrayList;
import java.util.List;

class WebDictAdapter extends ArrayAdapter {
    private LayoutInflater inflater;
    private boolean showExplain;
    private boolean editMode;
    boolean changed;
    private View.OnClickListener clickListener;

    /**
     * Caches the row's child views so findViewById runs only when a row is first inflated.
     */
    private class ViewHolder {
        TextView row1Text;
        TextView row2Text;
        ImageView icon;
        ImageView modify;
        LinearLayout rowLayout;
    }

    /**
     * Uses the flags-taking fromHtml on API 24 (N) and later, and the single-argument form on
     * older devices.
     */
    private Spanned toHtml(final String source) {
        Spanned out;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            out = Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
        else
            out = Html.fromHtml(source);
        return out;
    }

    /**
     * view is the checkbox image, and its R.id.tag_show_content tag holds the entry bound in
     * getView. The entry is changed in place, so the adapter's list sees the new state without a
     * refresh.
     */
    private void onCheckToggled(final View view) {
        final WebDictEntry entry = (WebDictEntry)view.getTag(R.id.tag_show_content);
        entry.enabled = !entry.enabled;
        changed = true;
        final ImageView imageView = (ImageView)view;
        imageView.setImageResource(entry.enabled ? R.drawable.checkbox_checked : R.drawable.checkbox_unchecked);
    }

    boolean isEditMode() {
        return editMode;
    }

    /**
     * Copies the adapter's current items, in display order, into a new list, so callers get the
     * edited state including any toggled enabled flags.
     */
    List getItems() {
        List items = new ArrayList();
        int n = getCount();
        for (int i=0; i < n; i++) {
            items.add((WebDictEntry)getItem(i));
        }
        return items;
    }

    void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }
    void setShowExplain(final boolean showExplain, final boolean refresh) {
        this.showExplain =showExplain;
        if (refresh) {
            this.notifyDataSetChanged();
        }
    }

    void setEditMode(final boolean editMode) {
        this.editMode = editMode;
    }

    /**
     * Null or empty input leaves the adapter empty.
     */
    void setItems(List items) {
        clear();
        if (items != null && items.size() > 0)
            addAll(items);
        notifyDataSetChanged();
    }

    WebDictAdapter(Context context, List items) {
        super(context,R.layout.edit_webdict_list_row, items);
        this.inflater =LayoutInflater.from(context);
        this.showExplain = true;
        this.editMode = false;  // 初始为非编辑模式
        this.changed = false;
        this.clickListener = null;
    }

    /**
     * The row id is the position itself, so ids follow the current order rather than the entry.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder = null;

        if (view == null) {
            view = inflater.inflate(R.layout.edit_webdict_list_row, parent,false);

            holder = new ViewHolder();
            holder.modify = view.findViewById(R.id.modify);
            holder.row1Text = view.findViewById(R.id.row1_text_view);
            holder.icon = view.findViewById(R.id.icon);
            holder.row2Text = view.findViewById(R.id.row2_text_view);
            holder.rowLayout =  view.findViewById(R.id.row_linear_layout);

            view.setTag(holder);
        }
        else {
            holder = (ViewHolder) view.getTag();
            // Outside edit mode, a recycled row whose layout params hold a fixed height is reset
            // to WRAP_CONTENT, so it sizes to its text again.
            if (!editMode) {
                // restore the row height to wrap_content
                final ViewGroup.LayoutParams params = view.getLayoutParams();
                if (params.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    view.setLayoutParams(params);
                }
            }
        }

        // Only positions inside the current count are bound; otherwise the row is returned with
        // whatever content it last held.
        if (position < getCount()) {
            WebDictEntry entry = (WebDictEntry) getItem(position);
            if (entry != null) {

                if (entry.name != null && entry.name.length() > 0) {
                    holder.row1Text.setText(toHtml(entry.name));
                    holder.row1Text.setTextSize(AppUtil.defaultFontSize);
                    holder.row1Text.setVisibility(View.VISIBLE);
                }
                else
                    holder.row1Text.setVisibility(View.GONE);

                // The explanation is drawn at 70% of the default size, so 20 becomes 14. It is
                // hidden when showExplain is off or the text is empty.
                if (showExplain && entry.explain != null && entry.explain.length() > 0) {
                    holder.row2Text.setText(toHtml(entry.explain));
                    holder.row2Text.setTextSize(AppUtil.defaultFontSize*0.7f);
                    holder.row2Text.setVisibility(View.VISIBLE);
                }
                else
                    holder.row2Text.setVisibility(View.GONE);
                // Top, middle and bottom selectors give the list a panel look. With a single row,
                // position 0 takes the top selector.
                if (position == 0) {
                    holder.rowLayout.setBackgroundResource(R.drawable.panel_top_selector);
                }
                else {
                    final int count = getCount();
                    if (position == count - 1) {
                        holder.rowLayout.setBackgroundResource(R.drawable.panel_bottom_selector);
                    } else {
                        holder.rowLayout.setBackgroundResource(R.drawable.panel_mid_selector);
                    }
                }
                holder.modify.setImageResource(entry.enabled ? R.drawable.checkbox_checked : R.drawable.checkbox_unchecked);
                holder.modify.setClickable(true);
                // The tag and listener are set on every bind, so a click on a recycled row toggles
                // the entry it now shows, not the one it showed before.
                holder.modify.setTag(R.id.tag_show_content, entry);
                holder.modify.setOnClickListener(v -> onCheckToggled(v));

                holder.icon.setVisibility(editMode ? View.VISIBLE : View.GONE);

                // The shared click listener finds the entry through the same tag key.
                holder.row1Text.setTag(R.id.tag_show_content, entry);
                holder.row1Text.setOnClickListener(clickListener);
                holder.row2Text.setTag(R.id.tag_show_content, entry);
                holder.row2Text.setOnClickListener(clickListener);
            }
        }
        return view;
    }
}
