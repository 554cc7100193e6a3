/*
 * Shows the contacts of one stored account, fetched through that account's provider API, and lets
 * the user check which of them to add as accounts of their own. onCreate resolves the account from
 * the ACCOUNT_INDEX extra, wires the Done and Cancel buttons, then calls LoadFeed. LoadFeed either
 * reuses a loader kept across a configuration change that already finished OK, or starts a new
 * AccountSetLoader whose progress and completion come back through the two Handler fields.
 * onFeedReady filters out accounts already stored and fills a checkable list with header rows, or
 * finishes with RESULT_CANCELED.
 */
package com.galdetix;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galdetix.Data.Account;
import com.galdetix.Loaders.AccountSetLoader;
import com.galdetix.Loaders.FileTask;
import com.galdetix.Loaders.FileTaskLoader;
import com.galdetix.UniversalAPI.UniversalAPI;
import com.galdetix.Utils.HeaderHelper;
import com.galdetix.Utils.Preferences;
import com.galdetix.Utils.Status;
import com.galdetix.Utils.TextHelper;
import com.galdetix.Widgets.ListItemAdapter;
import com.galdetix.Widgets.ProgressView;

import java.util.List;

/**
 * The Contacts List Activity.
 */
public class ContactsListActivity extends GaldeTixActivity
{
    private ListView        mListView;
    private TextView        mHintView;
    private LinearLayout    mPanelButtons;
    private Button          mButtonCancel;
    private Button          mButtonDone;
    private Account         mAccount;
    private ProgressView    mProgressView;
    /**
     * Contacts left after stored accounts are removed; the adapter wraps a copy of this list with
     * header rows added.
     */
    private List<Account>   mContacts;
    /**
     * Returned by onRetainNonConfigurationInstance, so a recreated activity can take over its
     * finished result instead of downloading again.
     */
    private AccountSetLoader mAccountSetLoader;
    private int mAccountPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contactslist);

        Bundle bundle = this.getIntent().getExtras();
        // Bundle.getInt yields 0 when the key is absent, which selects the first stored account.
        mAccountPosition = bundle.getInt("ACCOUNT_INDEX");
        mAccount = Preferences.getAccount(mAccountPosition);
        // A stale index resolves to null; the return is needed because finish() does not stop the
        // rest of onCreate from touching views.
        if (mAccount == null)
        {
            this.setResult(RESULT_CANCELED);
            this.finish();
            return;
        }
        setTitle(TextHelper.T(R.string.ui_contacts_list, mAccount.getDisplayName()));

        mListView = (ListView) findViewById(R.id.ContactsListView);
        mListView.setDividerHeight(1);
        // Multiple-choice mode makes the list keep a checked state per row, which Done reads back
        // through getCheckedItemPositions.
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mListView.setTextFilterEnabled(true);

        mHintView = (TextView) findViewById(R.id.ContactsHintTextView);

        mPanelButtons = (LinearLayout) findViewById(R.id.ContactsLLButtons);
        // The buttons stay hidden until onFeedReady shows a non-empty list.
        mPanelButtons.setVisibility(View.GONE);
        
        mButtonDone = (Button) findViewById(R.id.ButtonSave);
        mButtonDone.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The array can hold rows that were checked and later unchecked with value false,
                // e.g. tapping row 3 twice leaves key 3 mapped to false, so only true entries are
                // added below.
                SparseBooleanArray checked = mListView.getCheckedItemPositions();
                for (int i = 0; i < checked.size(); i++)
                {
                    int position = checked.keyAt(i);
                    boolean value = checked.valueAt(i);
                    
                    Account contact = getContactFromPosition(position);
                    // Matching by user id and provider keeps a contact that is already a stored
                    // account from being added twice.
                    Account existing = Preferences.getAccount(contact.getUserId(), contact.getProvider());
                    
                    if(value)
                    {
                        if(existing == null)
                            Preferences.addAccount(contact);
                    }
                }
                // RESULT_OK is returned even when no row was checked or every checked contact
                // already existed.
                setResult(RESULT_OK);
                ContactsListActivity.this.finish();
            }
        });
        mButtonCancel = (Button) findViewById(R.id.ButtonCancel);
        mButtonCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setResult(RESULT_CANCELED);
                ContactsListActivity.this.finish();
            }
        });
        if (Preferences.getAnimSetting())
        {
            LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(this, R.anim.laslide);
            mListView.setLayoutAnimation(controller);
        }
        mProgressView = (ProgressView) findViewById(R.id.ProgressViewContacts);

        LoadFeed();
    }
    
    /**
     * Positions count the header rows inserted by HeaderHelper, so the adapter must be asked
     * rather than indexing mContacts directly.
     */
    private Account getContactFromPosition(int position)
    {
        ListItemAdapter listItemAdapter = (ListItemAdapter)mListView.getAdapter();
        return (Account)listItemAdapter.getItem(position);
    }

    /**
     * The returned loader reaches the next instance's LoadFeed through
     * getLastNonConfigurationInstance.
     */
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        return this.mAccountSetLoader;
    }

    private void LoadFeed()
    {
        AccountSetLoader retainedLoader = (AccountSetLoader)this.getLastNonConfigurationInstance();

        // A retained loader that is still running or ended with another status is discarded and a
        // fresh load is started.
        if ((retainedLoader != null) && (retainedLoader.getStatus() == Status.RESULT_OK))
        {                  
            this.mProgressView.setVisibility(View.GONE);
            this.mAccountSetLoader = retainedLoader;
            this.mContacts = retainedLoader.getAccounts();
            this.onFeedReady(Status.RESULT_OK);
        }
        else
        {
            this.mProgressView.setTitle(R.string.ui_loading_contacts);
            this.mProgressView.setBody(R.string.msg_loading_contacts);
            this.mProgressView.setVisibility(View.VISIBLE);
            this.mProgressView.setProgress(-1, -1);
            FileTaskLoader.Initialize(this);
            FileTaskLoader.clearQueue();
            // The task fetches contacts for this account's user id; its progress goes to
            // feedProgressHandler and its completion to feedLoadedHandler, both created with the
            // activity and run on its thread.
            FileTask fileTask = UniversalAPI.get(mAccount.getProvider()).getUserContactsTask(mAccount.getUserId(),
                                                                                             this.feedProgressHandler,
                                                                                             this.feedLoadedHandler);
            this.mAccountSetLoader = AccountSetLoader.getAccountsSetLoader(mAccount.getProvider(), fileTask, null, true);
            this.mAccountSetLoader.Start();
        }
    }

    private final Handler feedProgressHandler = new Handler()
    {
        @Override
        public void handleMessage(final Message msg)
        {
            // A non-negative arg1 is a progress value paired with arg2; the two known negative
            // codes switch the view to an indeterminate bar with that phase's text, and any other
            // negative code is ignored.
            if (msg.arg1 >= 0)
                mProgressView.setProgress(msg.arg1, msg.arg2);
            else if (msg.arg1 == Status.PROGRESS_LOADING_TXT.getCode())
            {
                mProgressView.setBody(Status.PROGRESS_LOADING_TXT.getMessage());
                mProgressView.setIndeterminate(true);
            }
            else if (msg.arg1 == Status.PROGRESS_LOADING_BIN.getCode())
            {
                mProgressView.setBody(Status.PROGRESS_LOADING_BIN.getMessage());
                mProgressView.setIndeterminate(true);
            }
        }
    };

    private final Handler feedLoadedHandler = new Handler()
    {
        @Override
        public void handleMessage(final Message msg)
        {
            // arg1 carries a Status code that the loader reports when it finishes.
            onFeedReady(Status.fromCode(msg.arg1));
        }
    };

    /**
     * Every path either shows the list with its buttons and hint or finishes with RESULT_CANCELED;
     * only the cancel status closes without a toast.
     */
    private void onFeedReady(Status status)
    {
        if (status == Status.RESULT_OK)
        {
            if (this.mAccountSetLoader != null)
            {
                this.mContacts = this.mAccountSetLoader.getAccounts();
                if (this.mContacts != null)
                    this.mContacts.removeAll(Preferences.getAccountsWithHeaders());
                // A list emptied by the filter takes the same path as an empty download and names
                // the account's user name in the toast.
                if ((this.mContacts != null) && (this.mContacts.size() != 0))
                {
                    mProgressView.setVisibility(View.GONE);
                    mPanelButtons.setVisibility(View.VISIBLE);
                    mHintView.setVisibility(View.VISIBLE);

                    ListItemAdapter lia = new ListItemAdapter(this, HeaderHelper.addHeadersToContactList(this.mContacts));
                    lia.setCheckable(true);
                    mListView.setAdapter(lia);
                }
                else
                {
                    TextHelper.showToast(this, R.string.msg_no_contacts, this.mAccount.getUserName());
                    this.setResult(RESULT_CANCELED);
                    this.finish();
                }
            }
            else
            {
                TextHelper.showToast(this, R.string.msg_could_not_load_feed);
                this.setResult(RESULT_CANCELED);
                this.finish();
            }
        }
        else if (status == Status.RESULT_CANCEL)
        {
            this.setResult(RESULT_CANCELED);
            ContactsListActivity.this.finish();
        }
        else
        {
            TextHelper.showErrorToast(this, status);
            this.setResult(RESULT_CANCELED);
            this.finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.contactlist_menu, menu);
        return true;
    }

    /**
     * Called by the Select all and Select none menu items.
     */
    private void applyCheckToAllCheckableItems(boolean value)
    {
        ListAdapter la = mListView.getAdapter();
        // No adapter is set while the contacts still load, so there is nothing to check.
        for(int index = 0; la != null && index < la.getCount() ; index ++)
        {
            // Letter headers are disabled rows and hold no Account for Done to add.
            if (la.isEnabled(index)) mListView.setItemChecked(index, value);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        switch (item.getItemId())
        {
            case R.id.item_menu_selectall:
                applyCheckToAllCheckableItems(true);
            break;
            case R.id.item_menu_selectnone:
                applyCheckToAllCheckableItems(false);
            break;
            default:
                // Items this menu does not define go to the base class, whose return value is
                // passed on.
                result = super.onOptionsItemSelected(item);
            break;
        }
        
        return result;
    }
}
