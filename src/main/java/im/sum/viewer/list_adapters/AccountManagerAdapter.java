/*
 * Lists the signed-in accounts in numbered slots 1 to 3 and keeps the adapter's list and the
 * account manager's slots in step, so list position p always matches slot p + 1. Each row shows
 * the account's avatar, its login, and a badge picked by position; the badge style and the row
 * colour depend on whether the row holds the current account. Tapping a row makes that account
 * current. The exit button either warns, quits the app, or removes the account and shifts the
 * later slots down. It then reloads the fragment for the current account's number and refreshes
 * the list.
 */
package im.sum.viewer.list_adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import im.sum.configuration.Resources;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.viewer.SToast;
import im.sum.viewer.account.manager.AccountManagerActivity;

import java.util.List;

public class AccountManagerAdapter extends BaseAdapter {
    private static final String TAG = AccountManagerAdapter.class.getCanonicalName();

    /**
     * The hosting activity, used for colours and for reloading its fragment after an account is
     * removed.
     */
    AccountManagerActivity context;
    /**
     * Kept in the same order as the manager's slots; the exit helpers remove from this list
     * directly before renumbering the slots.
     */
    List<Account> items;
    LayoutInflater lInflater;

    public AccountManagerAdapter(AccountManagerActivity context, List<Account> items) {
        this.context = context;
        this.items = items;
        lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * A new row is inflated on every call and convertView is not reused, so each row's listeners
     * capture their own item and position.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = lInflater.inflate(R.layout.fragment_account_manager_item, parent, false);

        final Account item = getItem(position);

        ImageView mIvLetter = (ImageView) view.findViewById(R.id.ivActiveAccountLetter);
        ImageView mIvAvatar = (ImageView) view.findViewById(R.id.ivAccountAvatar);
        TextView mNickName = (TextView) view.findViewById(R.id.tvAccountNickName);

        mIvAvatar.setImageDrawable(item.getAvatar() == null ? Resources.Avatar.SMALL_WHITE : item.getAvatar());

        // Also falls back when the avatar exists but reports no intrinsic height, e.g. a drawable
        // with no size.
        if (item.getAvatar() == null || item.getAvatar().getIntrinsicHeight() <= 0) {
            mIvAvatar.setImageDrawable(Resources.Avatar.SMALL_WHITE);
        }

        mNickName.setText(item.getLogin());

        // Compares by reference with the manager's current account, not with equals.
        if (item == getCurrentAccount()) {
            mIvLetter.setImageResource(mGetActiveAccountDrawable(position));
            view.setBackgroundColor(context.getResources().getColor(R.color.bAccountIsActiveCell));
        } else {
            mIvLetter.setImageResource(mGetPassiveAccountDrawable(position));
            view.setBackgroundColor(context.getResources().getColor(R.color.bAccountIsInActiveCell));
        }

        ImageButton mIbExit = (ImageButton) view.findViewById(R.id.ibExit);
        mIbExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The current account can't be exited while others exist, so a toast is shown. If
                // it is the only account, the whole application exits instead.
                if (item == getCurrentAccount() && items.size() > 1) {
                    SToast.showFast(SUMApplication.app().getString(R.string.clError_change_account));
                } else if (item == getCurrentAccount() && items.size() == 1) {
                    SUMApplication.app().exitApplication();
                } else {

                    // Each position and size pair has its own helper. Any other pair removes
                    // nothing, but the fragment is still reloaded and the list refreshed.
                    if (position == 1 && items.size() == 3) {
                        exitSecondOfThreeAccount(position);
                    } else if (position == 0 && items.size() == 3) {
                        exitFirstOfThreeAccount(position);
                    } else if (position == 2 && items.size() == 3) {
                        exitThirdAccount(position);
                    } else if (position == 0 && items.size() == 2) {
                        exitFirstOfTwoAccount(position);
                    } else if (position == 1 && items.size() == 2) {
                        exitSecondOfTwoAccount(position);
                    }

                    // Removal may have changed the current account's slot number, e.g. from 2 to
                    // 1, so the fragment is reloaded with the number read after the helper ran.
                    context.loadFragment(getCurrentAccount().getAccountNumber());
                    notifyDataSetChanged();
                }
            }
        });

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SUMApplication.app().getAccountManager().setCurrentAccount(item);
                notifyDataSetChanged();
            }
        });

        return view;
    }

    /**
     * Slot 2's account is read before slot 1 is removed, then moved into slot 1 and made current.
     * Slot 2 is then cleared with removeAccountWithoutClose, since its account now lives in slot
     * 1. Example: A in slot 1 and B in slot 2; exiting A leaves B in slot 1 as current.
     */
    private void exitFirstOfTwoAccount(int position) {
        items.remove(position);
        Account accountSecond = SUMApplication.app().getAccountManager().getAccount(2);
        SUMApplication.app().getAccountManager().removeAccount(1);

        SUMApplication.app().getAccountManager().setAccount(accountSecond, 1);
        SUMApplication.app().getAccountManager().setCurrentAccount(1);
        SUMApplication.app().getAccountManager().removeAccountWithoutClose(2);
    }

    /**
     * The last slot is removed, so nothing shifts; slot 1 becomes current.
     */
    private void exitSecondOfTwoAccount(int position) {
        items.remove(position);
        SUMApplication.app().getAccountManager().setCurrentAccount(1);
        SUMApplication.app().getAccountManager().removeAccount(2);
    }

    /**
     * The third slot is last, so its removal needs no renumbering.
     */
    private void exitThirdAccount(int position) {
        items.remove(position);
        SUMApplication.app().getAccountManager().removeAccount(3);
    }

    /**
     * The active slot number is saved first because shifting changes it. Active 2 becomes 1,
     * active 3 becomes 2, and with neither the current account is not changed here.
     */
    private void exitFirstOfThreeAccount(int position) {

        int numActiveAccount = getCurrentAccount().getAccountNumber();

        items.remove(position);
        Account accountSecond = SUMApplication.app().getAccountManager().getAccount(2);
        Account accountThird = SUMApplication.app().getAccountManager().getAccount(3);
        SUMApplication.app().getAccountManager().removeAccount(1);

        SUMApplication.app().getAccountManager().setAccount(accountSecond, 1);
        SUMApplication.app().getAccountManager().setAccount(accountThird, 2);
        SUMApplication.app().getAccountManager().removeAccountWithoutClose(3);

        if (numActiveAccount == 2) {
            SUMApplication.app().getAccountManager().setCurrentAccount(1);
        } else if (numActiveAccount == 3) {
            SUMApplication.app().getAccountManager().setCurrentAccount(2);
        }
    }

    /**
     * Only slot 3 shifts down, into slot 2. An active slot 1 is unaffected, and an active 3
     * becomes 2.
     */
    private void exitSecondOfThreeAccount(int position) {
        int numActiveAccount = getCurrentAccount().getAccountNumber();

        items.remove(position);
        Account accountThird = SUMApplication.app().getAccountManager().getAccount(3);
        SUMApplication.app().getAccountManager().removeAccount(2);

        SUMApplication.app().getAccountManager().setAccount(accountThird, 2);
        SUMApplication.app().getAccountManager().removeAccountWithoutClose(3);
        if (numActiveAccount == 3) {
            SUMApplication.app().getAccountManager().setCurrentAccount(2);
        }
    }

    private Account getCurrentAccount() {
        return SUMApplication.app().getAccountManager().getCurrentAccount();
    }

    public int getCount() {
        return items.size();
    }

    public Account getItem(int position) {
        return items.get(position);
    }

    /**
     * The id is the account's slot number, not the list position.
     */
    public long getItemId(int position) {
        return getItem(position).getAccountNumber();
    }

    /**
     * Position 0 maps to badge 1, position 1 to badge 2, and any other position to badge 3.
     */
    private int mGetActiveAccountDrawable(int position) {
        return position == 0 ? R.mipmap.ic_account_1_active : position == 1 ? R.mipmap.ic_account_2_active : R.mipmap.ic_account_3_active;
    }

    private int mGetPassiveAccountDrawable(int position) {
        return position == 0 ? R.mipmap.ic_account_1 : position == 1 ? R.mipmap.ic_account_2 : R.mipmap.ic_account_3;
    }
}
