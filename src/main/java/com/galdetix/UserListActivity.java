/*
 * Shows the configured accounts with section headers, opens a tapped account's albums in
 * AlbumListActivity and offers per-account management through a context menu. Each row's view tag
 * holds its account index, or Integer.MAX_VALUE for the favorites entry, which opens
 * PhotoListActivity instead. Menu actions start child activities with the menu item id as request
 * code, and onActivityResult switches on those same ids. The list is rebuilt whenever the window
 * regains focus, so edits made elsewhere show on return. When picking a photo, the child's result
 * is relayed back to this activity's caller.
 */
package com.galdetix;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdetix.Data.Account;
import com.galdetix.Data.Provider;
import com.galdetix.Utils.Helper;
import com.galdetix.Utils.Preferences;
import com.galdetix.Utils.TextHelper;
import com.galdetix.Widgets.ListItemAdapter;

public class UserListActivity extends GaldeTixActivity
{
	
	private ListView mListView;
	private TextView mNoAccountTextView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.userlist);
		
		setTitle(TextHelper.T(R.string.ui_accounts_list));
		
		mListView = (ListView) findViewById(R.id.UsersListView);
		mListView.setDividerHeight(1);
		mListView.setTextFilterEnabled(true);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				loadAccountActivity((Integer) v.getTag(), false);
			}
		});
		mListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {			
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
			{
				AdapterView.AdapterContextMenuInfo extraInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
				
				Object tag = extraInfo.targetView.getTag();
				// Header rows and the favorites row fail this check and get no context menu; only
				// rows tagged with a real account index get one.
				if (tag != null && tag instanceof Integer && !tag.equals(Integer.MAX_VALUE))
				{
					Account account = Preferences.getAccount((Integer)tag);
					
					getMenuInflater().inflate(R.menu.userlist_context_menu, menu);
					menu.setHeaderTitle("Account Management");
					// The contacts entry is shown only for accounts whose provider is not LOCAL.
					menu.findItem(R.id.item_menu_add_contacts).setVisible(account.getProvider() != Provider.LOCAL);
					menu.findItem(R.id.item_menu_remove_all).setTitle(TextHelper.T(R.string.menu_remove_all, account.getProvider().toString()));
				}
			}
		});
		
		mNoAccountTextView = (TextView) findViewById(R.id.NoAccountsTextView);
		
		if (Preferences.getAnimSetting()) {
			LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(this, R.anim.laslide);  
			mListView.setLayoutAnimation(controller);
		}
		
		loadAccountList();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Regaining focus, such as on return from a child activity or when a dialog closes,
		// rebuilds the list so removed, added or edited accounts appear at once.
		if (hasFocus) loadAccountList();
	}
	
	private void loadAccountList()
	{
		mListView.setAdapter(new ListItemAdapter(this, Preferences.getAccountsWithHeaders()));
		if (Preferences.getNumAccounts() <= 1) mNoAccountTextView.setVisibility(View.VISIBLE);
		else mNoAccountTextView.setVisibility(View.GONE);
	}
	
	
	/**
	 * Indices below the account count open that account's albums with refresh passed through;
	 * Integer.MAX_VALUE opens the favorites album; any other value starts nothing.
	 */
	private void loadAccountActivity(int accountPosition, boolean refresh)
	{
		Intent intent = null;
		if (accountPosition < Preferences.getNumAccounts()) {
			intent = new Intent(this, AlbumListActivity.class);
			intent.putExtra("ACCOUNT_INDEX", accountPosition);
			intent.putExtra("REFRESH", refresh);
		}
		else if (accountPosition == Integer.MAX_VALUE) {
			intent = new Intent(this, PhotoListActivity.class);
			intent.putExtra("ALBUM_ID", "jp_favorites");
			intent.putExtra("ACCOUNT_INDEX", accountPosition);
		}
		if (intent != null)
		{
			// In pick mode the caller's action is passed on and the result awaited under RC_PICK,
			// so onActivityResult can hand the pick back.
			if (isPickingPhoto())
			{
				intent.setAction(getIntent().getAction());
				startActivityForResult(intent, RC_PICK);
			}
			else startActivity(intent);
		}
	}
	
	
	private void loadContacts(int accountPosition)
	{
		Intent i = new Intent(this, ContactsListActivity.class);
		i.putExtra("ACCOUNT_INDEX", accountPosition);
		startActivityForResult(i, R.id.item_menu_add_contacts);
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode)
		{
			case R.id.item_menu_settings:
				Helper.loadPreferences(this, false);
				restartActivity();
				break;
				
			case R.id.item_menu_add:
			case R.id.item_menu_edit:
				if (resultCode == RESULT_OK)
				{
					// AccountActivity returns the position of the saved account, which is then
					// opened with refresh set.
					int accountPosition = data.getExtras().getInt("ACCOUNT_POSITION");
					loadAccountActivity(accountPosition, true);
				}
				break;
				
			// The picked result, or a cancel, is handed back to this activity's caller and this
			// screen closes.
			case RC_PICK:
				if (resultCode == RESULT_OK) setResult(RESULT_OK, data);
				else setResult(RESULT_CANCELED);
				finish();
				break;
				
			default: {}
		}
	}
	
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean  consumed = false;
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The context menu is inflated only for rows tagged with an account index, so this tag
		// holds one.
		final int  position = (Integer) menuInfo.targetView.getTag();
		final Account account = Preferences.getAccount(position);
		
		switch (item.getItemId())
		{
			case R.id.item_menu_refresh:
				loadAccountActivity(position, true);
				consumed = true;
				break;
				
			case R.id.item_menu_edit:
				Intent iAccount = new Intent(this, AccountActivity.class);
				iAccount.putExtra("ACCOUNT_POSITION", position);
				startActivityForResult(iAccount, item.getItemId());
				consumed = true;
				break;
				
			case R.id.item_menu_remove:
				// Removal runs only from the dialog's click handler; the list is rebuilt in
				// onWindowFocusChanged once the dialog is gone.
				showConfirmDialog(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Preferences.removeAccount(position);
					}
				}, R.string.msg_confirm_remove_account, account.getDisplayName(), account.getUserName());
				consumed = true;
				break;
				
			case R.id.item_menu_remove_all:
				showConfirmDialog(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Every account sharing the selected account's provider is removed, not
						// only the selected one.
						Provider provider = account.getProvider();
						Preferences.removeAccountsFromProvider(provider);
					}
				}, R.string.msg_confirm_remove_all, account.getProvider().toString());
				consumed = true;
				break;
				
			case R.id.item_menu_add_contacts:
				loadContacts(position);
				consumed = true;
				break;
				
			default:
				consumed = super.onContextItemSelected(item);
				break;
		}
		return consumed;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed = false;
		
		switch (item.getItemId())
		{
			case R.id.item_menu_settings:
				Intent iSettings = new Intent(this, EditPreferencesActivity.class);
				startActivityForResult(iSettings, item.getItemId());
				consumed = true;
				break;

			case R.id.item_menu_add:
				Intent iAccount = new Intent(this, AccountActivity.class);
				// Position -1, unlike the account index passed for edit, marks the add case for
				// AccountActivity.
				iAccount.putExtra("ACCOUNT_POSITION", -1);
				startActivityForResult(iAccount, item.getItemId());
				consumed = true;
				break;
				
			case R.id.item_menu_logins:
				Intent iLogins = new Intent(this, LoginActivity.class);
				startActivityForResult(iLogins, item.getItemId());
				consumed = true;
				break;
				
			default:
				consumed = super.onOptionsItemSelected(item);
				break;
		}
		return consumed;
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.userlist_menu, menu);
		return true;
	}

}
