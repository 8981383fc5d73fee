/*
 * Lists InviteItem entries as name and phone rows, each with a delete button. Deleting removes the
 * item from the caller's list and redraws. When the list becomes empty, an im.sum.chat.invite
 * broadcast is sent; otherwise the parent ListView's height is recomputed to fit the rows left.
 */
package im.sum.viewer.list_adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.yalantis.ucrop.R;

import im.sum.data_types.InviteItem;
import im.sum.viewer.invites.ListViewInScrollDone;

import java.util.ArrayList;

public class InviteGsmContactsAdapter extends BaseAdapter {
    Context context;
    ArrayList<InviteItem> objects;
    LayoutInflater lInflater;
    static int LOAD_NO_CONTACTS_FRAGMENT = 0;
    /**
     * The value one below this goes out in the empty-list broadcast.
     */
    int fragmentPossition;

    public InviteGsmContactsAdapter(Context context, ArrayList<InviteItem> objects, int fragmentPossition) {
        this.context = context;
        this.objects = objects;
        this.fragmentPossition = fragmentPossition;
        lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // кол-во элементов
    @Override
    public int getCount() {
        // A null list counts as empty.
        return objects == null ? 0 : objects.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    // пункт списка
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // используем созданные, но не используемые view
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.invite_gsm_item, parent, false);
        }

        final InviteItem p = (InviteItem) getItem(position);

        // заполняем View в пункте списка данными: имя и телефон
        ((TextView) view.findViewById(R.id.tv_invite_gsm_contact_name)).setText(p.getTitle());
        ((TextView) view.findViewById(R.id.tv_invite_gsm_contact_tel)).setText(p.getTel());
        Button delete = (Button) view.findViewById(R.id.delete_invitegsm_contact);
        delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // objects is the list the caller passed in, so the caller sees the removal too.
                objects.remove(position);
                notifyDataSetChanged();
                // Once the last item is gone, the broadcast carries contact = fragmentPossition -
                // 1; for example, 2 gives 1.
                if (getCount() == 0) {
                    Intent i = new Intent("im.sum.chat.invite");
                    i.putExtra("contact", fragmentPossition - 1);
                    context.sendBroadcast(i);
                } else {
                    // Recomputes the height of the list this row belongs to.
                    ListViewInScrollDone.setListViewHeightBasedOnChildren((ListView) parent);
                }
            }
        });
        return view;
    }
}
