/*
 * Keeps items in a list sorted by order and rebuilds the popup_menu rows from it on every show,
 * then places the menu with PopupBase.showArrowed. Items added after a show appear at the next
 * show. A tap dismisses the menu and then hands the item id to the listener.
 */
package app.popup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmeza.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A list menu anchored to a view. Items keep the order given by their order value (ties in the
 * order added); a line parts neighbouring items of different groups. A click reports the item id
 * to the listener and closes the menu.
 */
public class PopupMenu extends PopupBase {

    public interface OnItemClickListener {
        void onItemClick(PopupMenu menu, int id);
    }

    private static class Item {
        int group, id, order, icon;
        CharSequence title;
    }

    private final List<Item> items = new ArrayList<>();
    private final LinearLayout track;
    private OnItemClickListener listener;

    /** orientation: LinearLayout.VERTICAL (1) lists the items one under another. */
    public PopupMenu(Context context, int orientation) {
        super(context);
        setContentView(LayoutInflater.from(context).inflate(R.layout.popup_menu, null));
        track = contentView.findViewById(R.id.tracks);
        track.setOrientation(orientation);
    }

    public void addItem(int group, int id, int order, int resId) {
        addItem(group, id, order, context.getString(resId));
    }

    public void addItem(int group, int id, int order, String title) {
        add(group, id, order, title, 0);
    }

    public void addItem(int id, int resId) {
        // The short forms put the item in group 0 with order 0, so they sort before any positive
        // order and get no divider among themselves.
        add(0, id, 0, context.getString(resId), 0);
    }

    public void addItem(int id, int resId, int iconRes) {
        add(0, id, 0, context.getString(resId), iconRes);
    }

    private void add(int group, int id, int order, CharSequence title, int icon) {
        Item item = new Item();
        item.group = group;
        item.id = id;
        item.order = order;
        item.title = title;
        item.icon = icon;
        int at = items.size();
        while (at > 0 && items.get(at - 1).order > order) at--;
        items.add(at, item);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void show(View anchor) {
        // Clears the previous rows, so repeated shows don't duplicate them.
        track.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(context);
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            // The divider compares only neighbours, so a group split by another group's items gets
            // a divider at every change.
            if (i > 0 && items.get(i - 1).group != item.group)
                inflater.inflate(R.layout.popup_menu_divider, track, true);
            TextView row = (TextView) inflater.inflate(R.layout.popup_menu_item, track, false);
            row.setText(item.title);
            // An icon of 0 sets no left drawable.
            row.setCompoundDrawablesWithIntrinsicBounds(item.icon, 0, 0, 0);
            row.setOnClickListener(v -> onItemClicked(item.id));
            track.addView(row);
        }
        showArrowed(anchor);
    }

    private void onItemClicked(int id) {
        dismiss();
        if (listener != null) listener.onItemClick(this, id);
    }
}
