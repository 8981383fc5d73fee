/*
 * Drives the contacts screen. It shows the account's contacts and a phonebook list fed by a cursor
 * loader, switched by two toggle buttons, plus a slide-up menu that opens a local search panel, an
 * add-contact panel, sync, feedback and exit. Tapping a contact copies it into MainActivity's
 * static fields and Opponents, then starts the profile activity that matches its state; a long
 * press opens an action dialog for chat, secure chat and calls. The add-contact panel sends a
 * SearchRequest whose callbacks reach AddContactsSUMListFragment only through broadcasts and the
 * account's search buffer. onCreateView must run before onActivityCreated starts the loader,
 * because onLoadFinished hands the cursor to the adapter built there.
 */
package im.sum.viewer.contacts;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.yalantis.ucrop.R;

import fm.android.conference.webrtc.AudioCallActivity;
import fm.android.conference.webrtc.VideoCall;

import im.sum.apihandler.AbstractInvoker;
import im.sum.chat.InternetUtils;
import im.sum.chat.LayoutedTextView;
import im.sum.chat.MainActivity;
import im.sum.chat.Utils;
import im.sum.data_types.ContactsAction;
import im.sum.data_types.ContactsItem;
import im.sum.data_types.SearchContactsInWords;
import im.sum.data_types.api.contact.contactlist.AvatarRequest;
import im.sum.data_types.api.contact.contactlist.AvatarResponse;
import im.sum.data_types.api.contact.contactlist.SearchRequest;
import im.sum.data_types.api.contact.contactlist.SearchResponse;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.escaper.translate.utiles.StringUtils;
import im.sum.static_data.KeyboardUtils;
import im.sum.static_data.StaticData;
import im.sum.store.Account;
import im.sum.store.Opponents;
import im.sum.store.SUMApplication;
import im.sum.store.synchronization.Cache;
import im.sum.utils.Log;
import im.sum.viewer.SToast;
import im.sum.viewer.contacts.loaders.SqlCursorLoader;
import im.sum.viewer.invites.InviteActivity;
import im.sum.viewer.list_adapters.ContactMenuAdapter;
import im.sum.viewer.list_adapters.IRecyclerListener;
import im.sum.viewer.list_adapters.PhoneContactsAdapter;
import im.sum.viewer.list_adapters.SUMContactsAdapter;
import im.sum.viewer.list_adapters.SearchContactsAdapter;
import im.sum.viewer.messages.ChatMessagesActivity;
import im.sum.viewer.settings.keysetup.KeySetupActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Acts as its own loader callback, as the click listener for every menu and panel button, as the
 * clearer for the add-contact search, and as the recycler click listener for phonebook rows.
 */
public class ContactsFragment extends Fragment implements
    LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener,
    OnClearSearchContacts, IRecyclerListener {
  public static String TAG = "ContactsFragment";
  /**
   * Loader id passed to initLoader. The same instance is the LoaderCallbacks, so onCreateLoader
   * ignores the id and always builds the SQL cursor loader.
   */
  public static int PHONE_CONTACTS_LOADER = 1012;

  /**
   * Created in onCreateView with no cursor and given the loader's cursor in onLoadFinished. The
   * null checks in the filter watcher and restartLoader cover calls made before it exists.
   */
  private PhoneContactsAdapter mPhoneAdapter;

  private ToggleButton tbtnSumContacts;

  /**
   * Backing list of adapterSearch. The adapter holds this same instance, so searchForEquals and
   * clearSearchFields change it in place and then call notifyDataSetChanged instead of replacing
   * it.
   */
  private List<ContactsItem> searchList = new ArrayList<ContactsItem>();
  private SearchContactsAdapter adapterSearch;
  private FragmentTransaction fTrans;
  private AddContactsClearer addContactsClearer;
  private SUMApplication app = SUMApplication.app();

  private TextView tvNameOfContact;
  private TextView tvQuery;

  /**
   * Filled by populateContactActionsList: the full list for encrypted contacts, a list led by a
   * null slot for plain contacts, and the list for the one fixed user name checked in the
   * long-click handler.
   */
  private List<ContactsAction> menuCryptoList;
  private List<ContactsAction> menuList;
  private List<ContactsAction> menuSumList;

  private ListView lvSearchContacts;

  private EditText etSearch;
  private FrameLayout flSearchContacts;

  /**
   * Set while the menu slide runs, so taps during it are ignored; cleared when the animation ends
   * or is cancelled.
   */
  boolean isMenuAnimate;

  private ImageButton mIbMenu;
  private ContactMenuAdapter mMenuAdapter;
  private ContactMenuAdapter mSecureMenuAdapter;
  private ContactMenuAdapter mSafeUmMenuAdapter;
  private FrameLayout flMainContact;
  private BroadcastReceiver brContactsEraseState;
  private EditText mEtAddContact;
  private TextView mTvAddContactQuery;
  private ImageButton mAddContactBack;
  private RelativeLayout mTvAddContactStatus;
  private ImageButton mIbDeleteQuery;
  private ToggleButton tbtnPhoneContacts;
  private TextView mTvSearchContactResult;
  private ListView mLvAllContacts;
  private EditText mSearch;
  private ImageButton mDelete;
  private Button mBtnInvite;
  private LinearLayout menuLayout;
  private LayoutedTextView mTvSearch;
  private LayoutedTextView mTvAdd;
  private LayoutedTextView mTvSync;
  private LayoutedTextView mTvfeedback;
  private LayoutedTextView mTvExit;
  private LinearLayout rlSearchMenu;
  private LinearLayout rlAddMenu;
  private LinearLayout rlSyncMenu;
  private RelativeLayout rlFeedBack;
  private RelativeLayout rlExit;
  private ImageButton backSearchBtn;
  private RelativeLayout rlEmptySearch;
  private ImageButton mDeleteSearch;
  private RelativeLayout rlBottomStripe;
  private FrameLayout mFlSearch;
  private RecyclerView mRecyclerPhonebook;

  private String PROFILE_FRAGMENT = "profile_fragment";

  /**
   * Menu label sizes in sp, as TextView.setTextSize(float) takes them. The small size is used when
   * the search label wraps past one line.
   */
  private float menuTextSizeLarge = 15;
  private float menuTextSizeLittle = 11;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_contacts, container, false);
    Log.d(TAG, "onCreateView");

    lvSearchContacts = (ListView) view
        .findViewById(R.id.list_of_contacts_for_search);
    tvQuery = (TextView) view.findViewById(R.id.tv_search_contacts_query);
    menuLayout = (LinearLayout) view.findViewById(R.id.menu_layout);
    mSearch = (EditText) view.findViewById(R.id.mobile_phone_field);
    mDelete = (ImageButton) view.findViewById(R.id.btn_erase);
    etSearch = (EditText) view.findViewById(R.id.edit_search_contacts);
    tvNameOfContact = (TextView) view
        .findViewById(R.id.tv_nameOf_anyContact);
    rlEmptySearch = (RelativeLayout) view
        .findViewById(R.id.rl_nameOf_anyContact);
    flMainContact = (FrameLayout) view.findViewById(R.id.list_main_contact);
    flSearchContacts = (FrameLayout) view.findViewById(R.id.fl_search_contacts);
    rlBottomStripe = (RelativeLayout) view.findViewById(R.id.rl_bottom_stripe);
    tbtnPhoneContacts = (ToggleButton) view.findViewById(R.id.contacts_phone);
    tbtnSumContacts = (ToggleButton) view.findViewById(R.id.contacts_sum);
    mTvSearchContactResult = (TextView) view
        .findViewById(R.id.search_contact_sum_result);
    mRecyclerPhonebook = (RecyclerView) view.findViewById(R.id.lv_phone_contacts);

    mIbMenu = (ImageButton) view.findViewById(R.id.top_panel_menu_btn);
    mTvAdd = (LayoutedTextView) view.findViewById(R.id.tv_add);
    mTvSync = (LayoutedTextView) view.findViewById(R.id.tv_sync);
    mTvfeedback = (LayoutedTextView) view.findViewById(R.id.tv_feedback);
    mTvExit = (LayoutedTextView) view.findViewById(R.id.tv_exit);
    mTvSearch = (LayoutedTextView) view.findViewById(R.id.tv_search);
    rlSearchMenu = (LinearLayout) view.findViewById(R.id.lSearch);
    rlAddMenu = (LinearLayout) view.findViewById(R.id.lAdd_contact);
    rlSyncMenu = (LinearLayout) view.findViewById(R.id.lSync);
    rlFeedBack = (RelativeLayout) view.findViewById(R.id.rl_feedback);
    rlExit = (RelativeLayout) view.findViewById(R.id.rl_exit);
    backSearchBtn = (ImageButton) view.findViewById(R.id.search_back);
    mLvAllContacts = (ListView) view.findViewById(R.id.list_main);
    mTvAddContactQuery = (TextView) view.findViewById(R.id.add_contact_query);

    mTvAddContactStatus = (RelativeLayout) view.findViewById(R.id.add_contact_status);
    mEtAddContact = (EditText) view.findViewById(R.id.search_contact_send);
    mIbDeleteQuery = (ImageButton) view.findViewById(R.id.btn_erase_query);
    mAddContactBack = (ImageButton) view.findViewById(R.id.add_contact_back);
    mDeleteSearch = (ImageButton) view.findViewById(R.id.btn_erase_search);
    mFlSearch = (FrameLayout) view.findViewById(R.id.fragment_add_contact);
    // Typing in the phonebook search field filters the phonebook adapter. The null check covers
    // text changes before setAdapterPhonebook runs later in this method.
    mSearch.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

        if (mPhoneAdapter != null && mPhoneAdapter.getFilter() != null) {
          mPhoneAdapter.getFilter().filter(s);
        }
      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });

    // Inflated with no parent. It becomes the invite footer of the contacts list, so its button is
    // looked up here and wired in initListeners.
    View footer = inflater.inflate(R.layout.lv_footer, null);
    mBtnInvite = (Button) footer.findViewById(R.id.btn_invite);

    StaticData.mainViews.mFlMainContactLists = (FrameLayout) view
        .findViewById(R.id.fl_main_contact_lists);

    // show the contact lists once contacts are present
    if (MainActivity.rowContactsItems.size() > 0) {
      // The waiting view lives in StaticData and may not exist yet, hence the null check. With no
      // contacts loaded, both views keep whatever visibility they had.
      if (StaticData.mainViews.mFlContactsWaiter != null)
        StaticData.mainViews.mFlContactsWaiter.setVisibility(View.GONE);
      StaticData.mainViews.mFlMainContactLists.setVisibility(View.VISIBLE);
    }

    // The three action lists must be filled before the menu adapters are built from them.
    populateContactActionsList();
    mSecureMenuAdapter = new ContactMenuAdapter(getActivity(), menuCryptoList);
    mMenuAdapter = new ContactMenuAdapter(getActivity(), menuList);
    mSafeUmMenuAdapter = new ContactMenuAdapter(getActivity(), menuSumList);
    menuLayout.setVisibility(View.GONE);

    // list views for contacts
    mLvAllContacts.addFooterView(footer);
    // The adapter is stored in the static StaticData.mainViews holder rather than in a field of
    // this fragment.
    setAdapterForContacts(mLvAllContacts, MainActivity.rowContactsItems);
    mLvAllContacts.setVisibility(View.VISIBLE);

    // Only redraws the direct children of flMainContact; see invalidateView.
    invalidateView(flMainContact);

    // list view for search contacts
    lvSearchContacts.setDividerHeight(0);
    adapterSearch = new SearchContactsAdapter(getActivity(),
        R.layout.contacts_item, searchList);
    lvSearchContacts.setAdapter(adapterSearch);
    mFlSearch.setVisibility(View.GONE);
    // listens for requests to reset the contacts content
    createBroadcastReceiverContactsTabState();

    // Lets MainActivity reach onClear through the clearer. The cast means this fragment only works
    // when hosted by MainActivity.
    addContactsClearer = new AddContactsClearer();
    addContactsClearer.setOnClearSearchContacts(this);
    ((MainActivity) getActivity()).setAddContactsClearer(addContactsClearer);
    initListeners(view);
    // Starts with a null cursor; the real one arrives in onLoadFinished.
    setAdapterPhonebook(mRecyclerPhonebook, null);
    // Keeps the keyboard hidden when the screen opens. The panels that need it call
    // KeyboardUtils.showKeyboard themselves.
    getActivity().getWindow().setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Uses the activity's LoaderManager, so loader 1012 belongs to the activity. If a loader with
    // that id already exists, it is reused and its data redelivered instead of a new loader being
    // created.
    getActivity().getLoaderManager().initLoader(PHONE_CONTACTS_LOADER, null, this);
  }

  /**
   * Every button routes to onClick, which switches on the view id. The lists, toggles and text
   * fields get their own listeners below.
   */
  private void initListeners(final View view) {
    mBtnInvite.setOnClickListener(this);

    flMainContact.setOnClickListener(this);

    mIbMenu.setOnClickListener(this);
    rlSearchMenu.setOnClickListener(this);
    rlFeedBack.setOnClickListener(this);
    rlSyncMenu.setOnClickListener(this);
    rlExit.setOnClickListener(this);
    mIbDeleteQuery.setOnClickListener(this);
    backSearchBtn.setOnClickListener(this);
    mAddContactBack.setOnClickListener(this);
    rlAddMenu.setOnClickListener(this);
    mDeleteSearch.setOnClickListener(this);
    mDelete.setOnClickListener(this);
    mTvSearch.setOnLayoutListener(new LayoutedTextView.OnLayoutListener() {
      @Override
      public void onLayouted(TextView textView) {
        // Only the search label is watched. If its text wraps to more than one line, all five menu
        // labels switch to the small size together so they stay uniform; otherwise all use the
        // large size.
        if (textView.getLineCount() > 1) {
          mTvSearch.setTextSize(menuTextSizeLittle);
          mTvAdd.setTextSize(menuTextSizeLittle);
          mTvSync.setTextSize(menuTextSizeLittle);
          mTvfeedback.setTextSize(menuTextSizeLittle);
          mTvExit.setTextSize(menuTextSizeLittle);
        } else {
          mTvSearch.setTextSize(menuTextSizeLarge);
          mTvAdd.setTextSize(menuTextSizeLarge);
          mTvSync.setTextSize(menuTextSizeLarge);
          mTvfeedback.setTextSize(menuTextSizeLarge);
          mTvExit.setTextSize(menuTextSizeLarge);
        }
      }
    });
    mLvAllContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // While the slide menu is open, a tap only closes it. Otherwise the item comes from the
        // list's own adapter, which becomes a wrapper once a footer is added and maps positions
        // past the contacts onto the footer.
        if (menuLayout.getVisibility() == View.VISIBLE) {
          menuLayout.setVisibility(View.GONE);
        } else {
          ContactsItem contactsItem = (ContactsItem) parent.getAdapter().getItem(position);
          // initializeContact must run first: it stores the contact globally and turns secure mode
          // off before the profile screen opens.
          initializeContact(contactsItem);
          loadContactProfileActivity(contactsItem, (ImageView) view.findViewById(R.id.icon));
          Log.d("contactsTitle", "title: " + MainActivity.getContactsNick());
        }
      }
    });

    mLvAllContacts
        .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
          @Override
          public boolean onItemLongClick(AdapterView<?> adapterView, View view,
              int position, long id) {
            // Without network the press is consumed and a toast is shown, so no dialog opens.
            if (!InternetUtils.isInternetAvailable(SUMApplication.app())) {
              SToast.showFast(SUMApplication.app().getResources()
                  .getString(R.string.no_internet_connection));
              return true;
            }
            final ContactsItem item = (ContactsItem) adapterView.getAdapter()
                .getItem(position);
            // Returning false leaves unauthorized contacts without a menu and the press
            // unconsumed.
            if (!item.isAuthorized()) {
              return false;
            }
            ContactMenuAdapter adapter = null;
            // One fixed user name gets its own action list. Other contacts get the secure list
            // when encrypted and the plain one otherwise.
            if ("SafeUM".contentEquals(item.getUserName())) {
              adapter = mSafeUmMenuAdapter;
            } else {
              adapter =
                  item.isEncrypted() ? mSecureMenuAdapter
                      : mMenuAdapter;
            }

            showMenuDialog(view, item, adapter);

            return true;
          }
        });
    lvSearchContacts
        .setOnItemClickListener(new AdapterView.OnItemClickListener() {

          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position,
              long id) {
            // Hides the keyboard and the main list before the profile opens.
            KeyboardUtils.hideKeyboard(getActivity());
            flMainContact.setVisibility(View.GONE);

            // Read from searchList directly, since this list has no header or footer to offset
            // positions.
            ContactsItem contactsItem = searchList.get(position);

            Log.d("Search", "position: " + position + " name: "
                + contactsItem.getLogin() + " size: " + searchList.size());

            initializeContact(contactsItem);
            loadContactProfileActivity(contactsItem, null);

            // Clearing the query fires searchForEquals with empty text, which refills the results
            // with every contact.
            etSearch.setText("");
          }
        });
    tbtnPhoneContacts
        .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView,
              boolean isChecked) {
            // Only the checked event acts. Checking one toggle unchecks the other, and the
            // selected toggle is made unclickable by onClickContactsPhonebook or
            // onClickContactsSum, so it cannot be unselected by tapping it again. The unchecked
            // event that setChecked(false) fires on the other toggle is ignored.
            if (isChecked) {
              onClickContactsPhonebook();
              tbtnPhoneContacts.setChecked(true);
              tbtnSumContacts.setChecked(false);
              menuLayout.setVisibility(View.GONE);
            }
          }
        });

    tbtnSumContacts
        .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView,
              boolean isChecked) {
            if (isChecked) {
              onClickContactsSum();
              tbtnSumContacts.setChecked(true);
              tbtnPhoneContacts.setChecked(false);
              menuLayout.setVisibility(View.GONE);
            }
          }
        });

    etSearch.addTextChangedListener(new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

        // Every keystroke reruns the whole local search over the display list.
        searchForEquals(s.toString());
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count,
          int after) {

      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });

    etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // Any editor action only hides the keyboard; returning false lets the default action run
        // as well.
        KeyboardUtils.hideKeyboard(getActivity());
        return false;
      }
    });

    view.findViewById(R.id.search_contact_send).setOnTouchListener(
        new View.OnTouchListener() {
          @Override
          public boolean onTouch(View v, MotionEvent event) {
            // If the field still shows the placeholder string R.string.name, the first touch
            // clears it. Returning false keeps normal focus and cursor handling.
            if (((EditText) v).getText().toString().equals(getResources()
                .getString(R.string.name))) {
              ((EditText) v).setText("");
            }
            return false;
          }
        });

    mEtAddContact.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done or Next starts the server search with all whitespace removed, e.g. "john doe"
        // becomes "johndoe". The four-character minimum is checked only in the btn_erase_query
        // branch of onClick.
        if (actionId == EditorInfo.IME_ACTION_DONE
            || actionId == EditorInfo.IME_ACTION_NEXT) {
          mTvAddContactQuery.setText(getActivity().getResources().getString(
              (R.string.searching)));
          sendSearchRequest(v.getText().toString().replaceAll("\\s+", ""),
              mTvAddContactQuery, mTvAddContactStatus);
        }
        return false;
      }
    });
    mEtAddContact.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int start, int count,
          int after) {
      }

      @Override
      public void onTextChanged(CharSequence charSequence, int start, int before,
          int count) {
        // When the change starts at position 0 and the whole text passes StringUtils.isNumeric, a
        // plus sign is prefixed and the cursor moved to the end; e.g. typing 7 into the empty
        // field gives +7. setText re-enters this watcher with the new text.
        if (start == 0 && StringUtils.isNumeric(charSequence.toString())) {
          mEtAddContact.setText("+" + charSequence);
          Selection.setSelection(mEtAddContact.getText(), mEtAddContact.getText().length());
        }
      }

      @Override
      public void afterTextChanged(Editable editable) {
        // A lone plus sign, e.g. one left after deleting the digits, is cleared so the field
        // returns to empty.
        if(editable.toString().equals("+")){
          mEtAddContact.setText("");
        }
      }
    });
  }

  /**
   * Copies a phonebook row, including its phone number, into MainActivity's static contact fields
   * and Opponents. It leaves the crypto flags as they were.
   */
  private void initializePhonebookContact(ContactsItem contact) {
    MainActivity.setGroupDialog(false);
    Opponents.setOpponent(contact.getUserName());
    MainActivity.setContactsLogin(contact.getUserName());
    MainActivity.setContactsNick(contact.getTitle());
    MainActivity.contactsStatusMessage = contact
        .getDesc();
    MainActivity.contactsPhoneNumber = contact.getPhoneNumber();
    MainActivity.contactsAvatar = contact.getAvatar();
    MainActivity.contactsType = contact.getContactState().getState();
  }

  /**
   * Makes the same assignments as initializePhonebookContact; used for rows in the FOUNDED state.
   */
  private void initializeFoundedContact(ContactsItem contact) {
    MainActivity.setGroupDialog(false);
    Opponents.setOpponent(contact.getUserName());
    MainActivity.setContactsLogin(contact.getUserName());
    MainActivity.setContactsNick(contact.getTitle());
    MainActivity.contactsStatusMessage = contact
        .getDesc();
    MainActivity.contactsPhoneNumber = contact.getPhoneNumber();
    MainActivity.contactsAvatar = contact.getAvatar();
    MainActivity.contactsType = contact.getContactState().getState();
  }

  /**
   * Prepares a secure chat. It stores the contact globally and sets both crypto flags to true. The
   * caller in showMenuDialog then makes this login the current opponent and reads it back through
   * getContactsLogin.
   */
  private void initializeEncryptedContact(ContactsItem item) {
    String login = item.getUserName();
    String title = item.getTitle();

    MainActivity.setGroupDialog(false);
    Opponents.setOpponent(login);
    MainActivity.setContactsLogin(login);
    MainActivity.setContactsNick(title);
    MainActivity.contactsAvatar = item.getAvatar();
    MainActivity.contactsStatusMessage = item.getDesc();
    MainActivity.isContactEnrypted = true;
    MainActivity.contactsType = item.getContactState().getState();
    MainActivity.isCryptoModeEnabled = true;
    Log.d("ContactsItem", "login=" + login + " title=" + title);
  }

  /**
   * Stores the contact for a plain session. Login, nick, status, avatar and state go to
   * MainActivity's static fields, both crypto flags are cleared, and the account's current
   * opponent, if any, has secure mode turned off.
   */
  private void initializeContact(ContactsItem item) {
    Opponents.setOpponent(item.getUserName());
    MainActivity.setContactsLogin(item.getUserName());
    MainActivity.setContactsNick(item.getTitle());
    MainActivity.contactsStatusMessage = item.getDesc();
    MainActivity.contactsAvatar = item.getAvatar();
    MainActivity.isContactEnrypted = false;
    MainActivity.isCryptoModeEnabled = false;
    MainActivity.contactsType = item.getContactState().getState();

    MainActivity.setGroupDialog(false);
    Opponents.Opponent opponent = SUMApplication.app().getAccountManager()
        .getCurrentAccount().
            getOpponents().getCurrentOpponent();
    if (opponent != null) {
      opponent.setCryptoModeEnabled(false);
    }
  }

  /**
   * Broadcasts whether the account button should be enabled. The search panel disables it on open
   * and search_back re-enables it; no receiver for it is registered in this class.
   */
  private void enableAccountButton(boolean enable) {
    Intent intent = new Intent("BROADCAST_ACTION_ACCOUNT_LL_ENABLED");
    intent.putExtra("llButton", enable);
    getActivity().sendBroadcast(intent);
  }

  /**
   * Searches the server for a login and sets up the results panel. The request runs
   * asynchronously: the results fragment is put in place right away, and the callbacks reach it
   * only through broadcasts and the account's search buffer.
   */
  private void sendSearchRequest(String searchContact, final TextView mText,
      final RelativeLayout mLayout) {

    // Lower-cases the query and strips spaces and parentheses, e.g. "John (Doe)" becomes
    // "johndoe". Both callers remove all whitespace before calling.
    String normalized = searchContact.toLowerCase().replace(" ", "").replace("(", "").replace(")", "");

    // Searching for one's own login only shows the enter-a-name prompt and sends nothing.
    if (normalized == null
        || normalized.equals(SUMApplication.app().getAccountManager().getCurrentAccount().getLogin())) {
      mTvSearchContactResult.setText(R.string.search_please_enter);
      SToast.showFast(getActivity().getResources().getString(R.string.search_please_enter));
    } else {
      SearchRequest searchRequest = new SearchRequest();
      searchRequest.setParameters(SearchRequest.Struct.SEARCH,
          normalized);

      searchRequest.setCallBack(new AbstractInvoker<SearchResponse>() {
        @Override
        public void onError(SearchResponse message) {
          SToast.showFast(getResources().getString(R.string.error));
        }

        @Override
        public void onSuccess(final SearchResponse response) {
          // A comment parameter in the reply means the login does not exist. The label and a
          // broadcast report it.
          if (response.getParameter("comment") != null) {
            mTvSearchContactResult.setText(R.string.contact_with_login_not_exist);
            Intent intent = new Intent(AddContactsSUMListFragment.BROADCAST_ACTION_SEARCH_CONTACT_NOT_EXIST);
            SUMApplication.app().getApplicationContext().sendBroadcast(intent);
          } else {
            // Type !auth means the user exists but is not yet a contact. The buffer is emptied and
            // then holds only this result, with a placeholder avatar and the key-exists flag.
            if (response.getContact() != null && response.getContact().getType().equals("!auth")) {
              final Account account = SUMApplication.app().getAccountManager().getCurrentAccount();
              final SearchContactsInWords searchContactsBuffItem = new SearchContactsInWords(
                  response.getContactData(), response.getParameter(
                  "search"));

              searchContactsBuffItem.setAvatar(SUMApplication.app().getResources().getDrawable(
                  R.drawable.avatar_in_person));
              searchContactsBuffItem.setKeyPresent(response.isKeyExists());
              account.getSearchContactsBuffer().clear();
              account.getSearchContactsBuffer().add(searchContactsBuffItem);

              // The avatar request goes out after the buffer already holds the item. The list
              // first shows the placeholder, then redraws on the second update broadcast if avatar
              // data arrives.
              AvatarRequest avatarRequest = new AvatarRequest();

              avatarRequest.setParameters(AvatarRequest.Struct.WHOSE_AVATAR,
                  searchContactsBuffItem.getLogin());

              avatarRequest.setCallBack(new AbstractInvoker<AvatarResponse>() {
                @Override
                public void onResponseTimeOut(AbstractJMessage message) {
                  Log.d("SAERCJAVATAR", "onResponseTimeOut");
                }

                @Override
                public void onSuccess(AvatarResponse avatarResponse) {
                  Log.d("SAERCJAVATAR", "onSuccess");
                  if (!avatarResponse.isEmpty()) {
                    // Scratch buffer of 16 * 1024 + 1024 = 17408 bytes, which BitmapFactory uses
                    // as temporary storage while decoding.
                    byte[] byteArrayForBitmap = new byte[16 * 1024 + 1024];
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inTempStorage = byteArrayForBitmap;
                    byte[] avatar = Base64.decode(avatarResponse.getParameter(
                            AvatarResponse.Struct.DATA),
                        Base64.DEFAULT);
                    // decodeByteArray returns null when the bytes are not an image; the
                    // placeholder then stays. The drawable gets no Resources, so no display
                    // density is applied. The broadcast lets the results list redraw with the new
                    // avatar.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(avatar, 0, avatar.length, opt);
                    if (bitmap != null) {
                      searchContactsBuffItem.setAvatar(new BitmapDrawable(null, bitmap));
                    }
                    Intent intent = new Intent(AddContactsSUMListFragment.BROADCAST_ACTION_UPDATE_SEARCH_CONTACTS);
                    app.sendBroadcast(intent);
                  }
                }

                @Override
                public void onError(AvatarResponse avatarResponse) {
                  Log.d("SAERCJAVATAR", "error:" + avatarResponse);
                }
              });
              Log.d("SAERCJAVATAR", "avatarRequest:" + avatarRequest.toString());
              avatarRequest.execute(SUMApplication.app().getAccountManager().getCurrentAccount()
                  .getConnections().getContactsClient());
              Intent intent = new Intent(AddContactsSUMListFragment.BROADCAST_ACTION_UPDATE_SEARCH_CONTACTS);
              SUMApplication.app().getApplicationContext().sendBroadcast(intent);
            } else if (response.getContact() != null) {
              // Any of these three types means the login is already in the contact list. The label
              // is only touched while the fragment is attached.
              if ("setauth".equals(response.getContact().getType())
                  || "getauth".equals(response.getContact().getType())
                  || "auth".equals(response.getContact().getType())) {
                if (isAdded() && mTvSearchContactResult != null) {
                  mTvSearchContactResult.setText(getString(R.string.contact_already_added));
                }
                SUMApplication.app().getApplicationContext().sendBroadcast(
                    new Intent(AddContactsSUMListFragment.BROADCAST_ACTION_SEARCH_CONTACT_ALREADY_ADDED));
              }
            }
            // The base handling runs only on this branch, not when the comment parameter was
            // present.
            super.onSuccess(response);
          }
        }

        @Override
        public void onResponseTimeOut(AbstractJMessage baseMessage) {
          // A timed-out search is re-sent on the contacts connection for as long as an account is
          // logged in, so the search is tried again instead of ending in an error.
          if (SUMApplication.app().getCurrentAccount() != null) {
            baseMessage.execute(SUMApplication.app().getCurrentAccount().getConnections().getContactsClient());
          }
        }
      });
      // Timeout for the request. When it expires, onResponseTimeOut above sends it again.
      searchRequest.setWaitingTime(3000);
      searchRequest.execute(SUMApplication.app().getAccountManager().getCurrentAccount()
          .getConnections().getContactsClient());
      // Empties the static search buffer before the new results panel appears.
      if (StaticData.SearchContactsBuffer != null)
        StaticData.SearchContactsBuffer.clear();
      // A fresh results fragment replaces the previous one in fl_search_sum_list on every search.
      // It is handed the query label and the status layout to update.
      AddContactsSUMListFragment addContactsSUMListFragment = new AddContactsSUMListFragment();
      addContactsSUMListFragment.addViews(mText, mLayout);
      fTrans = getFragmentManager().beginTransaction();
      fTrans.replace(R.id.fl_search_sum_list, addContactsSUMListFragment);
      fTrans.commit();
    }
  }

  /**
   * Picks the profile screen from the contact's state. The default branch covers non-authorized
   * contacts and any state not listed. The phone and founded screens receive the whole item; the
   * others get only its user name.
   */
  private void loadContactProfileActivity(final ContactsItem item,
      final ImageView imageView) {
    Log.d("ContactsTypeTest", item.getContactState().getState());
    switch (item.getContactState()) {
      case AUTH:
        loadAuthActivity(item, imageView);
        break;
      case PHONE:
        loadPhoneActivity(item);
        break;
      case BLOCK:
        loadBlockedActivity(item);
        break;
      case FOUNDED:
        loadFoundedActivity(item);
        break;
      default://nonauth
        loadNonAuthFragment(item, imageView);
        break;
    }
  }

  private void loadPhoneActivity(ContactsItem item) {
    startActivity(PhoneProfileActivity.getInstance(getActivity(), item));
  }

  private void loadFoundedActivity(ContactsItem item) {
    startActivity(ProfileFoundedActivity.getInstance(getActivity(), item));
  }

  private void loadAuthActivity(final ContactsItem item, final ImageView imageView) {
    startActivity(ProfileAuthActivity.getInstance(getActivity(), item.getUserName()));
  }

  private void loadNonAuthFragment(final ContactsItem item, final ImageView imageView) {
    startActivity(ProfileNonAuthActivity.getInstance(getActivity(), item.getUserName()));
  }

  private void loadBlockedActivity(ContactsItem item) {
    startActivity(ProfileBlockedActivity.getInstance(getActivity(), item.getUserName()));
  }


  /**
   * Shows the phonebook list and makes its toggle unclickable so it cannot be unchecked by
   * tapping. It then re-binds the phonebook adapter.
   */
  private void onClickContactsPhonebook() {
    mRecyclerPhonebook.setVisibility(View.VISIBLE);
    mLvAllContacts.setVisibility(View.GONE);
    tbtnPhoneContacts.setClickable(false);
    tbtnSumContacts.setClickable(true);
    restartLoader();
  }

  /**
   * Does the same as onClickContactsPhonebook for the account's own contact list, but without
   * re-binding an adapter.
   */
  private void onClickContactsSum() {
    tbtnSumContacts.setChecked(true);
    mLvAllContacts.setVisibility(View.VISIBLE);
    mRecyclerPhonebook.setVisibility(View.GONE);
    tbtnPhoneContacts.setClickable(true);
    tbtnSumContacts.setClickable(false);
  }

  /**
   * Toggles the slide menu; mMenuAnimation chooses between show and hide from the current
   * visibility.
   */
  private void onClickContactsMenu() {
    if (menuLayout != null)
      mMenuAnimation(menuLayout);
  }

  /**
   * Entry point for the host's key handling; only the Menu key toggles the menu.
   */
  public void onMenuKeyDown(int keyCode) {
    if (keyCode == KeyEvent.KEYCODE_MENU) {
      onClickContactsMenu();
    }
  }

  /**
   * Filters the account's display list into searchList. An empty query copies every contact.
   * Otherwise a contact matches when its lower-cased title starts with the query or when the query
   * occurs in its user name. Pattern.quote makes characters such as . or + literal.
   */
  private void searchForEquals(String text) {
    String searchText = Pattern.quote(text.toLowerCase());

    List<ContactsItem> allContactsList = SUMApplication.app()
        .getCurrentAccount().getContactsController().getDisplayList();
    searchList.clear();
    int length = text.length();
    String name;
    if (length == 0) {
      searchList.addAll(allContactsList);
      adapterSearch.notifyDataSetChanged();
    } else {
      for (ContactsItem contact : allContactsList) {
        name = contact.getTitle().toLowerCase();
        // Prefix test on the title: the query "an" matches the title "Anna" (lower-cased to
        // "anna") but not "Joanna".
        if (name.matches("(" + searchText + ").*")) {
          searchList.add(contact);
          adapterSearch.notifyDataSetChanged();
        } else {
          String[] arr = null;
          // Counts occurrences by splitting: "banana".split("an", -1) gives ["b", "", "a"], so
          // count is 2. The limit of -1 keeps trailing empty pieces, so "man" gives ["m", ""] and
          // still counts 1. The user name is not lower-cased, so this test depends on its stored
          // case.
          arr = contact.getUserName().split(searchText,-1);
          int count = arr.length - 1;
          if (count >= 1) {
            searchList.add(contact);
            adapterSearch.notifyDataSetChanged();
          }
        }
      }
    }
    Log.d("Search", "search list size: " + searchList.size()
        + " searchText: " + text);
    // The labels use the adapter's count. Zero shows the not-found view with the typed text. One
    // result and several results pick different prefix strings followed by the count, e.g.
    // contacts_found followed by 5.
    if (lvSearchContacts.getAdapter().getCount() == 0) {
      tvQuery.setText(getResources().getString(R.string.nothing_found_for));
      rlEmptySearch.setVisibility(View.VISIBLE);
      lvSearchContacts.setVisibility(View.GONE);
      tvNameOfContact.setText(etSearch.getText().toString());
    } else if (lvSearchContacts.getAdapter().getCount() == 1) {
      tvQuery.setText(getResources().getString(R.string.one_contact_found)
          + lvSearchContacts.getAdapter().getCount());
      rlEmptySearch.setVisibility(View.GONE);
      lvSearchContacts.setVisibility(View.VISIBLE);
    } else {
      tvQuery.setText(getResources().getString(R.string.contacts_found)
          + lvSearchContacts.getAdapter().getCount());
      rlEmptySearch.setVisibility(View.GONE);
      lvSearchContacts.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Stores the adapter in StaticData.mainViews instead of a field, so code holding that static can
   * refresh the list.
   */
  private void setAdapterForContacts(ListView lv, List<ContactsItem> list) {
    StaticData.mainViews.adapterContacts = new SUMContactsAdapter(
        getActivity(), R.layout.contacts_item, list);
    lv.setAdapter(StaticData.mainViews.adapterContacts);
    lv.setDividerHeight(0);
  }

  /**
   * Builds a new phonebook adapter with stable ids and a vertical linear layout. It is called
   * once, from onCreateView, with a null cursor.
   */
  private void setAdapterPhonebook(RecyclerView lv, Cursor cursor) {
    mPhoneAdapter = new PhoneContactsAdapter(getActivity(), cursor, this);
    mPhoneAdapter.setHasStableIds(true);
    lv.setLayoutManager(new LinearLayoutManager(getActivity()));
    lv.setAdapter(mPhoneAdapter);
  }

  /**
   * Only direct children are invalidated and have their drawable state refreshed; deeper
   * descendants are not visited.
   */
  private void invalidateView(View currentView) {
    if (currentView instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) currentView).getChildCount(); i++) {
        ((ViewGroup) currentView).getChildAt(i).invalidate();
        ((ViewGroup) currentView).getChildAt(i).refreshDrawableState();
      }
    }
  }

  /**
   * create broadcast for listen when contacts content should be reset to basic
   * state
   */
  private void createBroadcastReceiverContactsTabState() {
    brContactsEraseState = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // The extra defaults to 0, so a reset intent without it also resets; any other value is
        // ignored. A reset hides the search and add-contact panels and the menu, and brings back
        // the main list and bottom stripe.
        int stateOfCompleting = intent.getIntExtra(
            "hide.contact.profile", 0);
        if (stateOfCompleting == 0) {
          menuLayout.clearAnimation();
          flSearchContacts.setVisibility(View.GONE);
          mFlSearch.setVisibility(View.GONE);
          menuLayout.setVisibility(View.GONE);
          rlBottomStripe.setVisibility(View.VISIBLE);
          flMainContact.setVisibility(View.VISIBLE);
          Log.d("ContactsFragment",
              "Tab contant received from tabsAdapter (broadcast) ");
        }
      }
    };
    IntentFilter brFilter = new IntentFilter(
        "reset.contact.content");
    // Registered on the activity. onDestroyView unregisters it.
    getActivity().registerReceiver(brContactsEraseState, brFilter);
  }

  @Override
  public void onResume() {
    StaticData.notifyAdapter();

    Log.d("Service message:", "onResume");

    // A menu left open when the screen returns is slid closed.
    if (menuLayout != null && menuLayout.getVisibility() == View.VISIBLE) {
      onClickContactsMenu();
    }


    super.onResume();
  }

  @Override
  public void onPause() {
    Log.d("Service message:", "onPause");
    super.onPause();
  }

  @Override
  public void onDestroyView() {
    // Unregisters and nulls the receiver so onDestroy does not unregister it a second time.
    // Unregistering a receiver that is not registered throws IllegalArgumentException.
    if (brContactsEraseState != null) {
      getActivity().unregisterReceiver(brContactsEraseState);
      brContactsEraseState = null;
    }
    super.onDestroyView();
  }

  @Override
  public void onDestroy() {
    // Only has a receiver to remove when onDestroyView did not clear it.
    if (brContactsEraseState != null) {
      getActivity().unregisterReceiver(brContactsEraseState);
    }
    super.onDestroy();
  }

  @Override
  public void onClear() {
    // Called through AddContactsClearer; it does nothing while detached. It empties the
    // add-contact field and the account's search buffer, tells the results list to redraw, then
    // clears the local search.
    if (getActivity() != null) {
      mEtAddContact.setText("");
      if (SUMApplication.app().getAccountManager().getCurrentAccount() != null) {
        List<SearchContactsInWords> buffer = SUMApplication.app().getAccountManager().getCurrentAccount().getSearchContactsBuffer();
        if (buffer != null) {
          buffer.clear();
          Intent intent = new Intent(AddContactsSUMListFragment.BROADCAST_ACTION_UPDATE_SEARCH_CONTACTS);
          getActivity().sendBroadcast(intent);
          clearSearchFields();
        }
      }
    }
  }

  private void clearSearchFields() {
    if (searchList != null && adapterSearch != null) {
      // Order matters: setText("") fires the search watcher, which refills searchList with every
      // contact. The clear after it is what leaves the list empty.
      etSearch.setText("");
      searchList.clear();
      adapterSearch.notifyDataSetChanged();
    }
  }

  /**
   * Reads names and icons from resource arrays. Each icon array is read at the indices of its
   * names array, so it must be at least as long. The secure list and the fixed-name list share the
   * icon array contact_actions_icons_all.
   */
  private void populateContactActionsList() {
    menuCryptoList = new ArrayList<ContactsAction>();
    menuList = new ArrayList<ContactsAction>();
    menuSumList = new ArrayList<ContactsAction>();

    String[] actionAllNames = getResources().getStringArray(R.array.contact_actions_all_names);
    String[] actionNames = getResources().getStringArray(R.array.contact_actions_names);
    String[] actionSafeUmNames = getResources().getStringArray(R.array.contact_safeum_actions_names);

    TypedArray actionIcons = getResources().obtainTypedArray(R.array.contact_actions_icons_all);
    TypedArray actionIconsNonSecure = getResources().obtainTypedArray(R.array.contact_actions_icons);
    TypedArray actionSafeUmIcons = getResources().obtainTypedArray(R.array.contact_actions_icons_all);

    for (int i = 0; i < actionAllNames.length; i++) {
      menuCryptoList.add(new ContactsAction(actionAllNames[i], actionIcons.getDrawable(i)));
    }

    for (int i = 0; i < actionSafeUmNames.length; i++) {
      menuSumList.add(new ContactsAction(actionSafeUmNames[i], actionSafeUmIcons.getDrawable(i)));
    }

    // The null first entry shifts the plain actions to index 1 and up. showMenuDialog treats index
    // 0 as the secure chat action.
    menuList.add(null);
    for (int i = 0; i < actionNames.length; i++) {
      menuList.add(new ContactsAction(actionNames[i], actionIconsNonSecure.getDrawable(i)));
    }

    // TypedArrays must be recycled once their drawables are read.
    actionIcons.recycle();
    actionIconsNonSecure.recycle();
    actionSafeUmIcons.recycle();
  }

  /**
   * Lists the chosen adapter's actions in a themed dialog. The click handler acts on the position
   * alone: 0 is secure chat, 1 chat, 2 audio call and 3 video call, whichever adapter is shown.
   */
  private void showMenuDialog(View view, final ContactsItem item, ContactMenuAdapter adapter) {
    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(view.getContext(),
          R.style.MenuDialogTheme));
    builder.setTitle(R.string.contacts_dialog_title)
        .setAdapter(adapter, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case 0:
                try {
                  // Secure chat. The contact becomes the current opponent. With a verified key the
                  // chat opens in secure mode; otherwise key setup opens first. Nothing opens when
                  // no current opponent is found.
                  initializeEncryptedContact(item);
                  SUMApplication.app().getAccountManager().getCurrentAccount().getOpponents().setCurrentOpponent(MainActivity.getContactsLogin());
                  Opponents.Opponent opponent = SUMApplication.app().getAccountManager().getCurrentAccount().getOpponents().getCurrentOpponent();
                  Account account = SUMApplication.app().getAccountManager().getCurrentAccount();
                  if (opponent != null) {
                    if (account != null && account.isKeyVerified()) {
                      opponent.setCryptoModeEnabled(true);
                      Intent intent = new Intent(getActivity(), ChatMessagesActivity.class);
                      intent.putExtra("name", MainActivity.getContactsLogin());
                      intent.putExtra("status_message", MainActivity.contactsStatusMessage);
                      intent.putExtra("PreviousActivity", getActivity().getClass().toString());
                      intent.putExtra("isCryptoModeEnabled", true);
                      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                      startActivity(intent);
                    } else {
                      Intent intent = new Intent(getActivity(), KeySetupActivity.class);
                      intent.putExtra("name", MainActivity.getContactsLogin());
                      intent.putExtra("status_message", MainActivity.contactsStatusMessage);
                      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                      startActivity(intent);
                    }
                  }
                  break;
                } catch (Exception e) {
                  // Logs with the caller's line number, taken from stack frame 2, and ends the
                  // action without opening anything.
                  Utils.writeLog("error: " + getClass().toString() + " linenumber: " + Thread.currentThread().getStackTrace()[2].getLineNumber(), e);
                  break;
                }
              case 1:
                initializeContact(item);
                // Plain chat: initializeContact has cleared the crypto flags, and the intent
                // passes false as well.
                Intent intent = new Intent(getActivity(), ChatMessagesActivity.class);
                intent.putExtra("name", MainActivity.getContactsLogin());
                intent.putExtra("status_message",
                    MainActivity.contactsStatusMessage);
                intent.putExtra("isCryptoModeEnabled", false);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
              case 2:
                initializeContact(item);
                // A call is placed only when the login is not one of this device's own accounts
                // and is in the current account's contacts; otherwise the choice does nothing.
                if (SUMApplication.app().getAccountManager().getAccount(MainActivity.getContactsLogin()) == null
                    && SUMApplication.app().getAccountManager().getCurrentAccount().isContactExist(MainActivity.getContactsLogin())) {
                  startActivity(AudioCallActivity.getOutIntent(MainActivity.getContactsLogin(), this.getClass()));
                }
                break;
              case 3:
                initializeContact(item);
                if (SUMApplication.app().getAccountManager().getAccount(MainActivity.getContactsLogin()) == null
                    && SUMApplication.app().getAccountManager().getCurrentAccount().isContactExist(MainActivity.getContactsLogin())) {
                  // Video also needs a fast connection and working internet; otherwise a
                  // weak-connection toast is shown.
                  if (InternetUtils.isConnectedFast(app)
                      && InternetUtils.isInternetAvailable(app)) {
                    startActivity(VideoCall.getOutIntent(MainActivity.getContactsLogin()));
                  } else {
                    SToast.show(app.getString(R.string.error_internet_connection_is_weak));
                  }
                }
                break;
              default:
                break;
            }
          }
        });

    AlertDialog mAdditionalActionsDialog = builder.create();
    // Touching outside closes the dialog without running an action.
    mAdditionalActionsDialog.setCanceledOnTouchOutside(true);
    mAdditionalActionsDialog.show();
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // Ignores the id and args, because this fragment runs only the phonebook loader.
    return new SqlCursorLoader(getActivity());
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    Log.d(TAG, "onLoadFinished 2");
    // The adapter was created in onCreateView, so it exists when the first cursor arrives.
    mPhoneAdapter.changeCursor(cursor);
  }

  /**
   * Only re-binds the phonebook adapter to the cursor it already holds; the loader itself is not
   * restarted.
   */
  public void restartLoader() {
    if (mPhoneAdapter != null) {
      Log.d(TAG, "restartLoader");
      mPhoneAdapter.notifyDataSetChanged();
    }
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {

  }

  @Override
  public void onClick(View v) {
    // Every button registered in initListeners arrives here, keyed by view id.
    switch (v.getId()) {
      case R.id.btn_erase_search:
        etSearch.setText("");
        break;
      case R.id.top_panel_menu_btn:
        onClickContactsMenu();
        break;
      case R.id.list_main_contact:
        menuLayout.setVisibility(View.GONE);
        break;
      // Opens the add-contact panel. The menu slides closed, the main list and bottom stripe hide,
      // and the keyboard opens on the login field.
      case R.id.lAdd_contact:
        onClickContactsMenu();
        mFlSearch.setVisibility(View.VISIBLE);
        flMainContact.setVisibility(View.GONE);
        rlBottomStripe.setVisibility(View.GONE);
        mEtAddContact.requestFocus();
        KeyboardUtils.showKeyboard(getActivity(), mEtAddContact);
        break;
      // Opens the local search panel in the same way, and disables the account button until
      // search_back re-enables it.
      case R.id.lSearch:
        enableAccountButton(false);
        onClickContactsMenu();
        flSearchContacts.setVisibility(View.VISIBLE);
        flMainContact.setVisibility(View.GONE);
        rlBottomStripe.setVisibility(View.GONE);
        etSearch.requestFocus();
        KeyboardUtils.showKeyboard(getActivity(), etSearch);
        break;
      case R.id.rl_feedback:
        ((MainActivity) getActivity()).showFeedbackActivity();
        break;
      case R.id.lSync:
        startActivity(new Intent(getActivity(), SynchronizeActivity.class));
        break;
      case R.id.rl_exit:
        SUMApplication.app().exitApplication();
        break;
      // Sends the reset broadcast with 0, which this fragment's own receiver handles to restore
      // the main views. The catch covers a detached fragment whose getActivity() is null.
      case R.id.search_back:
        try {
          Intent intent = new Intent("reset.contact.content");
          intent.putExtra("hide.contact.profile", 0);
          getActivity().sendBroadcast(intent);
          enableAccountButton(true);
          KeyboardUtils.hideKeyboard(getActivity());
          clearSearchFields();
        } catch (NullPointerException e) {
          Utils.writeLog(this.getClass().getSimpleName() + "getActivity: " + getActivity(), e);
        }
        break;
      case R.id.btn_erase_query:
        if (getActivity() != null) {
          InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(mEtAddContact.getWindowToken(), 0);
        }
        mTvAddContactQuery.setText(getActivity().getResources().getString((R.string.searching)));
        String searchedUsername = mEtAddContact.getText().toString().replaceAll("\\s+", "");
        Log.d("SerchedLogin", "login:" + searchedUsername + "|");

        // Requires at least four characters once whitespace is removed: "ab c d" becomes "abcd"
        // and is sent, while "abc" is refused with a toast.
        if (searchedUsername.length() > 3) {
          SUMApplication.app().getAccountManager().getCurrentAccount().getSearchContactsBuffer().clear();
          sendSearchRequest(searchedUsername, mTvAddContactQuery, mTvAddContactStatus);
        } else {
          SToast.showFast(SUMApplication.app().getString(R.string.error_login_is_too_short));
        }
        break;
      case R.id.add_contact_back:
        // Leaving the add-contact panel restores the main views and runs onClear to empty the
        // field and the result buffer.
        KeyboardUtils.hideKeyboard(getActivity());
        mFlSearch.setVisibility(View.GONE);
        flMainContact.setVisibility(View.VISIBLE);
        rlBottomStripe.setVisibility(View.VISIBLE);
        onClear();
        break;
      case R.id.btn_invite:
        startActivity(InviteActivity.getInstance(getActivity()));
        break;
      case R.id.btn_erase:
        mSearch.setText("");
        break;
      default:
        break;

    }
  }

  /**
   * Slides the menu up from 300 px below into place, or back down, over 600 ms, and drops taps
   * while an animation runs. The show branch makes the view visible at the start so it is seen
   * sliding in. The hide branch sets GONE only at the end so the slide stays visible.
   */
  private void mMenuAnimation(final View aniView) {
    if (isMenuAnimate == false) {
      isMenuAnimate = true;
      int visibility = aniView.getVisibility();
      if (visibility == View.GONE) {
        ObjectAnimator showAni = ObjectAnimator.ofFloat(aniView, "translationY", 300, 0);
        showAni.setDuration(600);
        showAni.addListener(new Animator.AnimatorListener() {

          @Override
          public void onAnimationStart(Animator arg0) {
            aniView.setVisibility(View.VISIBLE);
          }

          @Override
          public void onAnimationRepeat(Animator arg0) {

          }

          @Override
          public void onAnimationEnd(Animator arg0) {
            isMenuAnimate = false;
          }

          @Override
          public void onAnimationCancel(Animator arg0) {
            isMenuAnimate = false;
          }
        });
        showAni.start();
      } else if (visibility == View.VISIBLE) {
        ObjectAnimator hideAni = ObjectAnimator.ofFloat(aniView, "translationY", 0, 300);
        hideAni.setDuration(600);
        hideAni.addListener(new Animator.AnimatorListener() {

          @Override
          public void onAnimationStart(Animator arg0) {

          }

          @Override
          public void onAnimationRepeat(Animator arg0) {

          }

          @Override
          public void onAnimationEnd(Animator arg0) {
            aniView.setVisibility(View.GONE);
            isMenuAnimate = false;
          }

          @Override
          public void onAnimationCancel(Animator arg0) {
            isMenuAnimate = false;
          }
        });
        hideAni.start();
      }
    }
  }

  @Override
  public void onItemClick(View v, int adapterPosition) {
    // RecyclerView reports NO_POSITION (-1) for a row being removed or not yet laid out; such
    // clicks are ignored.
    if (adapterPosition >= 0) {
      // Turns the cursor row into a ContactsItem. A cached bitmap, keyed by user name, replaces
      // its avatar when present.
      ContactsItem item = ContactsItem.fromPhone(mPhoneAdapter.
          getItem(adapterPosition));
      Bitmap avatar = Cache.getInstance().getLru().get(item.getUserName());
      if (avatar != null) {
        item.setAvatar(new BitmapDrawable(getResources(), avatar));
      }

      // An open menu is only closed. Founded and phone rows open their profiles; rows in any other
      // state do nothing here.
      if (menuLayout.getVisibility() == View.VISIBLE) {
        menuLayout.setVisibility(View.GONE);
      } else if (item.getContactState() == ContactsItem.ContactState.FOUNDED) {
        initializeFoundedContact(item);
        loadContactProfileActivity(item, null);
      } else if (item.getContactState() == ContactsItem.ContactState.PHONE) {
        initializePhonebookContact(item);
        loadContactProfileActivity(item, null);
      }

    }
  }

}
