/*
 * Renders a list of ContactsAction entries as popup menu rows, each showing the action's name and
 * icon. getItemViewType sorts items into two view types, and getView branches on it: null entries
 * become a bare stub, and other entries get a menu row that is reused through a ViewHolder stored
 * as the view's tag.
 */
package im.sum.viewer.list_adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.yalantis.ucrop.R;

import im.sum.data_types.ContactsAction;

import java.util.List;

public class ContactMenuAdapter extends ArrayAdapter<ContactsAction> {
    private final Activity context;

    /**
     * These are view-type ids, and ListView expects them to lie in 0..getViewTypeCount()-1, so
     * they must stay 0 and 1.
     */
    private int EMPTY_ITEM = 0;
    private int TYPE_ITEM = 1;

    public ContactMenuAdapter(Activity context, List<ContactsAction> list) {
        super(context, R.layout.custom_popup_menu_layout, list);
        this.context = context;
    }

    static class ViewHolder {
        protected TextView name;
        protected ImageView icon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflator = context.getLayoutInflater();
        ContactsAction contactsAction = getItem(position);

        View view;
        // Stub rows ignore convertView and are inflated fresh. ListView recycles views only within
        // the same view type, so a convertView reaching the else branch is always a menu row that
        // carries a ViewHolder tag.
        if (getItemViewType(position) == EMPTY_ITEM) {
            view = inflator.inflate(R.layout.stub, null);
        } else {
            if (convertView == null) {
                view = inflator.inflate(R.layout.custom_popup_menu_layout, null);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.name = (TextView) view.findViewById(R.id.contact_menu_actions);
                viewHolder.icon = (ImageView) view.findViewById(R.id.contact_menu_icon);
                view.setTag(viewHolder);
            } else {
                view = convertView;
            }
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.name.setText(contactsAction.getName());
            holder.icon.setImageDrawable(contactsAction.getIcon());
        }

        return view;
    }

    @Override
    public ContactsAction getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position) == null ? EMPTY_ITEM : TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        // Evaluates to 2, which covers both ids: EMPTY_ITEM (0) and TYPE_ITEM (1).
        return TYPE_ITEM + 1;
    }
}
