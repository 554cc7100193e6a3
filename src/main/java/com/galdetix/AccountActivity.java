/*
 * Lets the user add a new account or edit a stored one, chosen by the ACCOUNT_POSITION extra: a
 * negative position means add, zero or more means edit that account. The provider spinner decides
 * the labels, the notice and whether the form is enabled. Save cleans the user name, fills the
 * Account and asks the provider's API for a user-id lookup task. With no task the account is
 * stored at once; otherwise the task runs through FileTaskLoader and onUserIdRequestDone stores
 * the account after resolving its id. The caller gets the account's position back, or RESULT_ERROR
 * when no extras arrive or the account is missing.
 */
package com.galdetix;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.galdetix.Data.Account;
import com.galdetix.Data.Provider;
import com.galdetix.Loaders.FeedLoader;
import com.galdetix.Loaders.FileTask;
import com.galdetix.Loaders.FileTaskLoader;
import com.galdetix.UniversalAPI.UniversalAPI;
import com.galdetix.Utils.Preferences;
import com.galdetix.Utils.Status;
import com.galdetix.Utils.TextHelper;

import java.io.File;
import java.util.List;

public class AccountActivity extends GaldeTixActivity implements View.OnClickListener 
{	
	/**
	 * Result code set before finishing when the activity gets no extras or no account exists at
	 * the requested position.
	 */
	public static final int RESULT_ERROR = -1;

	/**
	 * Position of the edited account in Preferences; -1 means a new account, and addAccount
	 * replaces it with the position the new account was stored at.
	 */
	private int mAccountPosition = -1;
	/**
	 * Becomes true once onCreate has filled the form, so later setAccount calls reload the form
	 * immediately.
	 */
	private boolean loaded = false;
	
	private EditText tvDisplayName;
	private EditText tvUserName;
	private TextView lblNotice;
	private TextView lblUsername;
	private Button btSave;
	private Button btCancel;
	private Spinner spProviders;
	private CheckBox cbTrack;
	
	private ProgressDialog mProgressDialog;
	/**
	 * Account being edited or created; Save copies the form into it and addAccount writes it back.
	 */
	private Account mAccount = null;
	/**
	 * Providers in spinner order, so a spinner position indexes straight into this list.
	 */
	private final List<Provider> mProviderList = Provider.getList();
	
	@Override
	protected final void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);

	    requestWindowFeature(Window.FEATURE_LEFT_ICON);
	    setContentView(R.layout.addaccount);
	    setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_info);
	
	    tvDisplayName = (EditText)findViewById(R.id.EditTextDisplayName);
	    tvUserName = (EditText)findViewById(R.id.EditTextUserName);
	    lblNotice = (TextView)findViewById(R.id.TextViewAddAccountNotice);
	    lblUsername = (TextView)findViewById(R.id.TextViewUsername); 
	    btSave = (Button)findViewById(R.id.ButtonSave);
	    btCancel = (Button)findViewById(R.id.ButtonCancel);
	    spProviders = (Spinner)findViewById(R.id.SpinnerProviders);
	    cbTrack = (CheckBox)findViewById(R.id.CheckBoxTrack);
	
 	    // Each provider appears in the spinner through its toString.
 	    ArrayAdapter<Provider> spinnerArrayAdapter = new ArrayAdapter<Provider>(this, android.R.layout.simple_spinner_item, mProviderList);
	    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spProviders.setAdapter(spinnerArrayAdapter);
	    
	    spProviders.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
	    {
	        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
	        {
	        	Provider provider=mProviderList.get(position);
	 			// The track checkbox is clickable only where the provider can notify; a new account is
	 			// checked where it can, an edited one keeps its own value.
	 			cbTrack.setChecked(mAccountPosition > -1 ? mAccount.isTracked() : provider.canNotify());
	        	cbTrack.setClickable(provider.canNotify());
	        	
	        	// The local provider takes a folder path instead of a user name, so the field is
	        	// relabelled and the form is always enabled.
	        	if (provider==Provider.LOCAL)
	        	{
	        		lblNotice.setText(R.string.msg_addaccount_notice_local); //local provider
	        		lblUsername.setText(TextHelper.T(R.string.ui_addaccount_path));
	        		toggleControls(true);
	        	}
	        	else
	        	{
	            	lblUsername.setText(TextHelper.T(R.string.ui_addaccount_username,provider.toString()));
	            	// A provider that requires login disables the form while its stored
	            	// credentials are anonymous, so no account can be saved for it until
	            	// credentials are set.
	            	if (provider.mustLogin() && Preferences.getCredentials(provider).getAnonymous())
	            	{
	            		lblNotice.setText(TextHelper.T(R.string.msg_addaccount_notice_mustlogin,provider));
	            		toggleControls(false);
	            	}
	            	else
	            	{
	            		lblNotice.setText(R.string.msg_addaccount_notice);
	            		toggleControls(true);
	            	}
	        	}
	        }

	        public void onNothingSelected(AdapterView<?> parent) 
	        {
	        	lblUsername.setText(TextHelper.T(R.string.ui_addaccount_username,"provider"));
	        }
	    });
	
	
	    btSave.setOnClickListener(this);
	    btCancel.setOnClickListener(this);
	    
	    Bundle extras = getIntent().getExtras();
	    if (extras != null)
	    {	    	
	    	// setAccount runs while loaded is still false, so only the explicit loadAccount call
	    	// fills the form here; if the key is absent, getInt yields 0 and the first stored
	    	// account is edited.
	    	setAccount(extras.getInt("ACCOUNT_POSITION"));
	 	    loadAccount();
	 	    loaded = true;
	     }
	    else
	    {
	    	setResult(RESULT_ERROR);
	    	finish();
	    }    
	    
	    spProviders.requestFocus();
	    
	}
	
	/**
	 * Switches the account the form shows; before onCreate has loaded the form it only records the
	 * position.
	 */
	public void setAccount (int accountPosition)
	{		
		mAccountPosition = accountPosition;
		if (loaded)
			loadAccount();
	}
	    
	private void loadAccount ()
	{
		if (mAccountPosition >-1) 
		{ 
			//Edit  
			mAccount=Preferences.getAccount(mAccountPosition);
			
			if (mAccount != null )
			{
				this.setTitle(TextHelper.T(R.string.ui_edit_account,mAccount.getDisplayName()));
			    tvDisplayName.setText(mAccount.getDisplayName());
			    // An existing account's provider can't be changed, so the spinner is locked and
			    // then moved to that provider.
			    spProviders.setEnabled(false);
			    
			    if (mAccount.getProvider() != null) 
				    spProviders.setSelection(mProviderList.indexOf(mAccount.getProvider())); 
			    
			    // For a local account the user name holds a folder path; if that folder no longer
			    // exists, the field falls back to /sdcard/ and tracking is switched off.
			    if (mAccount.getProvider()==Provider.LOCAL)
			    {
			    	//Local provider (filesystem)
			    	File root = new File(mAccount.getUserName());
			    	if (root.exists())
			    		tvUserName.setText(mAccount.getUserName());
			    	else
			    		tvUserName.setText("/sdcard/");
			    	cbTrack.setChecked(false);
			    	cbTrack.setEnabled(false);
			    }
			    else
			    {
			    	tvUserName.setText(mAccount.getUserName());
			    	cbTrack.setChecked(mAccount.isTracked());
			    	cbTrack.setEnabled(true);
			    }
	
			}
			else
			{
				setResult(RESULT_ERROR);
		    	finish();   //Account not found
		    }   
		}
	    else
	    { 
	    	//Add
	    	this.setTitle(getString(R.string.menu_add));
		    tvDisplayName.setText("");
		    tvUserName.setText("");
		    cbTrack.setChecked(true);
		    spProviders.setSelection(0);
		    spProviders.setEnabled(true);
		    // A blank Account that receives the form's values when Save is pressed.
		    mAccount = new Account();
	    }
	}
	
	
	private final void addAccount ()
	{
		 // Editing overwrites the stored slot; adding stores a new account and keeps the returned
		 // position so returnResult can report it.
		 if (mAccountPosition >=0) {Preferences.setAccount(mAccountPosition, mAccount);} //Edit
		 else {mAccountPosition = Preferences.addAccount(mAccount);} //Add
	}
	
	/**
	 * Enables or disables the editable fields and Save together; Cancel and the spinner stay
	 * usable, so the user can pick another provider or leave.
	 */
	private final void toggleControls (boolean enable)
	{
		tvDisplayName.setEnabled(enable);
		tvUserName.setEnabled(enable);
		btSave.setEnabled(enable);
		cbTrack.setEnabled(enable);
	}
	
	/**
	 * Sends the account's position back to the caller with RESULT_OK and closes the screen.
	 */
	private final void returnResult()
	{
		Intent iResult = new Intent();
		iResult.putExtra("ACCOUNT_POSITION", mAccountPosition);
		setResult(RESULT_OK, iResult); 
		finish();
	}
	
	/**
	 * For example " john doe " becomes "johndoe" for most providers but "john doe" for Facebook.
	 */
	private String sanitizeUsername (String username,Provider provider)
	{
		//Spaces are kept for Facebook usernames only
		return (provider==Provider.FACEBOOK?username.trim():username.replaceAll(" ","").trim());
	}
	
	/*We handle click on Save and Cancel buttons*/
	public final void onClick(View v) 
	{	
		if (v.equals(btSave)) 
		{	
			// The spinner position maps into mProviderList because the adapter was built from that
			// list.
			Provider provider=mProviderList.get(spProviders.getSelectedItemPosition()); 
			
			String userName = sanitizeUsername(tvUserName.getText().toString(),provider);
			String displayName = tvDisplayName.getText().toString().trim();
			// The cleaned name is written back into the field so the user sees what is saved.
			tvUserName.setText(userName);
			boolean track = cbTrack.isChecked();
			
			if (userName.length()>0)
			{				
				// An empty display name falls back to the user name.
				if (displayName.length()==0) {displayName=userName;}
				 
				mAccount.setDisplayName(displayName);
				mAccount.setTrack(track);
				
				 mAccount.setUserName(userName); //For local provider, username holds the path
				
				 mAccount.setProvider(provider);
			     FileTask task = null;
				 
				 try {
					 // The provider's API returns a task that resolves the user id, or null, in
					 // which case the account is stored straight away; a FeedLoaderException
					 // rejects the name's format and nothing is saved.
					 task = UniversalAPI.get(mAccount.getProvider()).getUserIdTask(userName,null,onUserIdRequestDone,true);
				 } catch (FeedLoader.FeedLoaderException e) {
					 TextHelper.showToast(this,R.string.msg_invalid_username_format);
					 return;
					}
				
				 if (task==null) { addAccount();returnResult();} 
				 else
				 {
					 // This indeterminate dialog stays up until onUserIdRequestDone dismisses it.
					 mProgressDialog = ProgressDialog.show(this, "Loading",TextHelper.T(R.string.msg_looking_for_id,provider.toString()), true);
					 // FileTaskLoader is initialized with this activity before the task is queued.
					 FileTaskLoader.Initialize(this);          		   
					 FileTaskLoader.addFileTask(task); 	    				 
				 }
			}
			else
				TextHelper.showToast(this,R.string.msg_alert_empty_account_fields);
		}
			
		else if (v.equals(btCancel))
		{
			setResult(RESULT_CANCELED);
			finish();
		}
	}
		
	//when FileTaskLoader result is notified back to us here
	private Handler onUserIdRequestDone = new Handler() {
        // Runs when the queued user-id task finishes; msg.arg1 carries a Status code, and the
        // dialog is closed first in every case.
        public void handleMessage(Message msg) {
        	
            Context ctx = AccountActivity.this;
            
            if (mProgressDialog != null && mProgressDialog.isShowing())
           			mProgressDialog.dismiss();
            
            if (msg.arg1 ==Status.RESULT_OK.getCode())
            {
                //Successfully downloaded, update ID with actual match for given username 
            	try {
            		// After a successful download the id is looked up for the saved user name; if
            		// that fails, a toast is shown and the activity stays open so the name can be
            		// corrected.
            		mAccount.setUserId(UniversalAPI.get(mAccount.getProvider()).getUserIdFromUsername(mAccount.getUserName()));
            		} catch (FeedLoader.FeedLoaderException e) {
            			TextHelper.showToast(ctx,R.string.msg_could_not_find_user,mAccount.getUserName(),mAccount.getProvider().toString());
            			return;
            		}
            		
            	if (mAccount.getUserName() != null)
            	{
            		addAccount();
            		returnResult();
            	}
            	else
            	{
            		TextHelper.showToast(ctx,R.string.msg_could_not_find_user,mAccount.getUserName(),mAccount.getProvider().toString());
            	}
            }
            else
            {
            	// Any other status is shown as an error toast, and the form stays open for another
            	// try.
            	TextHelper.showErrorToast(ctx, msg.arg1);
            }
        }
	};
	
}
