/*
 * Builds a row or column of tappable items inside the action_menu layout and shows it through
 * PopupBase.showArrowed. Each addItem inflates its view at once and records it in itemViews by id.
 * A tap dismisses the bar and then passes the id to the listener. setAutoDismiss changes the
 * base's dismissible flag, which preShow reads only when show runs, so it must be called before
 * show.
 */
package app.popup;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmeza.R;

/**
 * The quick-action bar: a row of items (title, with an icon where given) anchored to a view. A
 * click reports the item id to the listener and closes the bar.
 */
public class ActionMenu extends PopupBase {

    public interface OnItemClickListener {
        void onItemClick(ActionMenu menu, int id);
    }

    /**
     * Maps id to item view. A second addItem with the same id replaces the mapping, but both views
     * stay in track, so getCount and getItemView see only the latest one.
     */
    private final SparseArray<View> itemViews = new SparseArray<>();
    private final LinearLayout track;
    private OnItemClickListener listener;

    /** orientation: LinearLayout.HORIZONTAL (0) puts the items side by side. */
    public ActionMenu(Context context, int orientation) {
        super(context);
        setContentView(LayoutInflater.from(context).inflate(R.layout.action_menu, null));
        track = contentView.findViewById(R.id.tracks);
        track.setOrientation(orientation);
    }

    public void addItem(int id, int resId) {
        addItem(id, resId, 0);
    }

    public void addItem(int id, int resId, int iconRes) {
        View v = LayoutInflater.from(context).inflate(R.layout.menuaction_item_horizontal, track, false);
        ImageView icon = v.findViewById(R.id.iv_icon);
        // With no icon the image view is GONE rather than empty, so the title takes its space.
        if (iconRes != 0) icon.setImageResource(iconRes);
        else icon.setVisibility(View.GONE);
        ((TextView) v.findViewById(R.id.tv_title)).setText(resId);
        v.setOnClickListener(view -> onItemClicked(id));
        itemViews.put(id, v);
        track.addView(v);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public View getItemView(int id) {
        return itemViews.get(id);
    }

    public int getCount() {
        return itemViews.size();
    }

    /** The default item is shown selected. */
    public void setDefaultItem(int id) {
        // Selects only the item with the matching id and clears all others; an id never added
        // clears every item.
        for (int i = 0; i < itemViews.size(); i++)
            itemViews.valueAt(i).setSelected(itemViews.keyAt(i) == id);
    }

    /** false: touches outside leave the bar open, only a pick closes it. */
    public void setAutoDismiss(boolean autoDismiss) {
        dismissible = autoDismiss;
    }

    public void show(View anchor) {
        showArrowed(anchor);
    }

    private void onItemClicked(int id) {
        // Closes first, so the listener runs with the bar already gone and may show another popup.
        dismiss();
        if (listener != null) listener.onItemClick(this, id);
    }
}
