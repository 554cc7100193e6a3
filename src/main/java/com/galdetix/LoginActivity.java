/*
 * Lists five photo providers and signs the user in with the one tapped. A tap disables the list
 * and a worker thread asks that provider's UniversalAPI for an authorization URL, which
 * onoAuthAuthorizationUrlDone opens in WebViewActivity for a result. onActivityResult reads the
 * provider's token values from the returned URI into mCredentials and starts a second thread that
 * exchanges them through getAuthorizationTokens, and onTokenRequestDone stores the credentials,
 * adds an account for a new user and sets RESULT_OK. A context menu switches stored credentials
 * between anonymous and authenticated. mCurrentProvider, mCredentials and mAuthorizationUrl are
 * shared between the UI thread and the workers, whose results come back as Handler messages with a
 * Status code in arg1.
 */
package com.galdetix;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galdetix.Data.Account;
import com.galdetix.Data.Credentials;
import com.galdetix.Data.Provider;
import com.galdetix.Data.ProviderItem;
import com.galdetix.UniversalAPI.UniversalAPI;
import com.galdetix.Utils.Preferences;
import com.galdetix.Utils.Status;
import com.galdetix.Utils.TextHelper;
import com.galdetix.Widgets.ListItemAdapter;
import com.galdetix.Widgets.ProgressView;

import java.util.ArrayList;
import java.util.List;

/**
 * GaldeTix's Login Activity.
 */
public class LoginActivity extends GaldeTixActivity
{
    /**
     * Request code for the WebViewActivity launch; onActivityResult handles only results carrying
     * it.
     */
    private static final int RC_AUTHORIZE = 0;
    private ProgressView mProgressView;
    private ListView mListView;
    private List<ProviderItem> mProviderItems;
    /**
     * Written by the URL worker and read by onoAuthAuthorizationUrlDone after that worker's
     * message arrives.
     */
    private String mAuthorizationUrl = null;
    /**
     * Built in onActivityResult or loaded by the context menu, then replaced by the access
     * credentials when the exchange succeeds.
     */
    private Credentials mCredentials;
    /**
     * Set both by a tap and by opening the context menu; the worker threads and handlers read
     * whatever value it holds when they run.
     */
    private Provider mCurrentProvider;

    @Override
    protected final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        setTitle(TextHelper.T(R.string.menu_logins));

        this.mProgressView = (ProgressView) this.findViewById(R.id.ProgressViewLogin);
        this.mListView = (ListView) this.findViewById(R.id.Login_ListViewProviders);
        this.mProgressView.setVisibility(View.GONE);
        mProviderItems = new ArrayList<ProviderItem>();

        // Row positions index this list directly in the click and context menu listeners, so this
        // order is the row order.
        mProviderItems.add(ProviderItem.fromProvider(Provider.PICASA));
        mProviderItems.add(ProviderItem.fromProvider(Provider.SMUGMUG));
        mProviderItems.add(ProviderItem.fromProvider(Provider.FLICKR));
        mProviderItems.add(ProviderItem.fromProvider(Provider.FACEBOOK));
        mProviderItems.add(ProviderItem.fromProvider(Provider.PHOTOBUCKET));
        
        if (Preferences.getAnimSetting())
        {
            LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(this, R.anim.laslide);
            mListView.setLayoutAnimation(controller);
        }
        mListView.setDividerHeight(1);
        mListView.setAdapter(new ListItemAdapter(this, mProviderItems));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
            {
                mProgressView.setTitle(R.string.ui_authorizing);
                mProgressView.setBody(R.string.msg_authorizing);
                mProgressView.setVisibility(View.VISIBLE);
                mProgressView.setProgress(-1, -1);
                mCurrentProvider = mProviderItems.get(position).getProvider();
                // The list stays disabled until a handler, a cancelled result or one without a token
                // re-enables it, so another tap cannot switch mCurrentProvider mid-request.
                toggleControls(false);
                startOAuthUrlRequest();
            }
        });
        mListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
            {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

                // Opening the menu on a row makes that row's provider current for any later
                // result.
                mCurrentProvider = mProviderItems.get(info.position).getProvider();
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.login_context_menu, menu);
                menu.setHeaderTitle("Authorization Management");
            }
        });        

        // The activity reports RESULT_CANCELED unless a token exchange succeeds.
        this.setResult(RESULT_CANCELED);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Both actions only act when credentials for the row's provider are already stored; a
        // provider never signed into is left as it is.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        int position = info.position;
        
        ProviderItem pi = this.mProviderItems.get(position);
        
        switch(item.getItemId())
        {
            case R.id.item_menu_go_anonymous:
                this.mCredentials = Preferences.getCredentials(pi.getProvider());
                if(this.mCredentials != null)
                {
                    this.mCredentials.setAnonymous(true);
                    // A new adapter over the same items makes the rows draw again after the
                    // credential change.
                    this.mListView.setAdapter(new ListItemAdapter(this, mProviderItems));
                    saveCredentials(this.mCredentials);
                }
            break;
            case R.id.item_menu_go_authenticated:
                this.mCredentials = Preferences.getCredentials(pi.getProvider());
                if(this.mCredentials != null)
                {
                    this.mCredentials.setAnonymous(false);
                    this.mListView.setAdapter(new ListItemAdapter(this, mProviderItems));
                    saveCredentials(this.mCredentials);
                                        
                    if (this.mCredentials.getToken() == null)
                    {
                        // No token, try authenticating again
                        this.mListView.performItemClick(null, position, 0);
                    }
                }
            break;
            default:
            break;
            
        }
                
        // The base result is returned whichever item was chosen.
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any other outcome, such as Back pressed in the web view, only re-enables the list so
        // another provider can be tried.
        if ((requestCode == RC_AUTHORIZE) && (resultCode == RESULT_OK) && (data != null))
        {
            Uri uri = data.getData();
            // Each branch sets the credentials only when its values arrived.
            this.mCredentials = null;

            // Each provider returns different query parameters: FLICKR a frob, SMUGMUG both
            // oauth_token and oauth_secret, PICASA token, FACEBOOK code, and PHOTOBUCKET
            // oauth_token with the secret in extra, which may be absent; e.g. a FACEBOOK URI
            // ending in ?code=abc yields token abc.
            if ((this.mCurrentProvider == Provider.FLICKR) && (resultCode == RESULT_OK))
            {
                String frob = uri.getQueryParameter("frob");
                if (frob != null)
                {
                    this.mCredentials = new Credentials(Provider.FLICKR);
                    this.mCredentials.setToken(frob);
                    this.mCredentials.setAnonymous(false);
                    startOAuthAccessTokenRequest();
                }
            }
            else if ((this.mCurrentProvider == Provider.SMUGMUG) && (resultCode == RESULT_OK))
            {
                String oauthToken = uri.getQueryParameter("oauth_token");
                String oauthSecret = uri.getQueryParameter("oauth_secret");
                if ((oauthToken != null) && (oauthSecret != null))
                {
                    this.mCredentials = new Credentials(Provider.SMUGMUG);
                    this.mCredentials.setToken(oauthToken);
                    this.mCredentials.setSecret(oauthSecret);
                    this.mCredentials.setAnonymous(false);
                    startOAuthAccessTokenRequest();
                }
            }
            else if ((this.mCurrentProvider == Provider.PICASA) && (resultCode == RESULT_OK))
            {
                String token = uri.getQueryParameter("token");
                if (token != null)
                {
                    this.mCredentials = new Credentials(Provider.PICASA);
                    this.mCredentials.setToken(token);
                    this.mCredentials.setAnonymous(false);
                    startOAuthAccessTokenRequest();
                }
            }
            else if ((this.mCurrentProvider == Provider.FACEBOOK) && (resultCode == RESULT_OK))
            {
                String token = uri.getQueryParameter("code");
                if (token != null)
                {
                    this.mCredentials = new Credentials(Provider.FACEBOOK);
                    this.mCredentials.setToken(token);
                    this.mCredentials.setAnonymous(false);
                    startOAuthAccessTokenRequest();
                }
            }
            else if ((this.mCurrentProvider == Provider.PHOTOBUCKET) && (resultCode == RESULT_OK))
            {
                String token = uri.getQueryParameter("oauth_token");
                String secret = uri.getQueryParameter("extra");
                if (token != null)
                {
                    this.mCredentials = new Credentials(Provider.PHOTOBUCKET);
                    this.mCredentials.setToken(token);
                    this.mCredentials.setSecret(secret);
                    this.mCredentials.setAnonymous(false);
                    startOAuthAccessTokenRequest();
                }
            }
            // No token, e.g. the user declined access on the provider page: no request starts.
            if (this.mCredentials == null)
            {
                toggleControls(true);
                TextHelper.showToast(this, R.string.msg_authentication_failed, this.mCurrentProvider.toString());
            }
        }
        else
        {
            toggleControls(true);
        }
    }

    /**
     * The network call runs off the UI thread, and a message is sent on every path, so the list is
     * re-enabled or the web view opened in all cases.
     */
    private void startOAuthUrlRequest()
    {
        Thread loginThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Message msg = new Message();
                try
                {
                    // Clearing first makes a failed or throwing call leave the URL null, which the
                    // handler also checks.
                    mAuthorizationUrl = null;
                    mAuthorizationUrl = UniversalAPI.get(mCurrentProvider).getAuthorizationUrl(onoAuthProgress);
                    if (mAuthorizationUrl != null)
                        msg.arg1 = Status.RESULT_OK.getCode();
                    else
                        msg.arg1 = UniversalAPI.get(mCurrentProvider).consumeLastError().getCode();  
                }
                catch (Exception ex)
                {
                    msg.arg1 = Status.RESULT_ERROR_UNKNOWN.getCode();
                }                
                onoAuthAuthorizationUrlDone.sendMessage(msg);
            }
        });
        loginThread.setName("Autorization Token Request");
        loginThread.start();
    }

    /**
     * Credentials built in onActivityResult are never anonymous, so they always take the exchange
     * branch; anonymous ones skip the network, drop the nickname and succeed at once.
     */
    private void startOAuthAccessTokenRequest()
    {
        Thread loginThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                boolean isAnonymous = mCredentials.getAnonymous();
                Message msg = new Message();

                try
                {
                    mAuthorizationUrl = null;

                    if (isAnonymous)
                    {
                        mCredentials.setNickname(null);
                        msg.arg1 = Status.RESULT_OK.getCode();
                    }
                    else
                    {
                        Credentials accessCredentials = UniversalAPI.get(mCurrentProvider).getAuthorizationTokens(mCredentials, onoAuthProgress);
                        if (accessCredentials != null)
                        {
                            // On success the access credentials replace the request credentials,
                            // and onTokenRequestDone reads them for the user id and nickname.
                            mCredentials = accessCredentials;
                            msg.arg1 = Status.RESULT_OK.getCode();
                        }
                        else
                            msg.arg1 = UniversalAPI.get(mCurrentProvider).consumeLastError().getCode();  
                    }                    
                }
                catch (Exception ex)
                {
                    msg.arg1 = Status.RESULT_ERROR_UNKNOWN.getCode();
                }                
                onTokenRequestDone.sendMessage(msg);
            }
        });
        // The progress view is shown on the UI thread before the worker starts; onTokenRequestDone
        // hides it again.
        mProgressView.setVisibility(View.VISIBLE);
        loginThread.setName("Access Token Request");
        loginThread.start();
    }

    /**
     * Every stored credential change, from the context menu or a finished sign-in, also clears
     * that provider's cached accounts.
     */
    private void saveCredentials(Credentials credentials)
    {
        Preferences.setCredentials(credentials);
        Preferences.clearAccountCacheFromProvider(credentials.getProvider());
    }

    private void toggleControls(boolean flag)
    {
        this.mListView.setEnabled(flag);
    }

    /**
     * Decodes progress the same way as feedProgressHandler in ContactsListActivity: a non-negative
     * arg1 with arg2, or one of the two loading phase codes.
     */
    private Handler onoAuthProgress = new Handler()
    {
        @Override
        public void handleMessage(final Message msg)
        {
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

    private Handler onoAuthAuthorizationUrlDone = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            Context context = LoginActivity.this;

            mProgressView.setVisibility(View.GONE);

            // Success needs both the OK code and a URL; while the web view is open the list stays
            // disabled until onActivityResult re-enables it.
            if ((msg.arg1 == Status.RESULT_OK.getCode()) && (mAuthorizationUrl != null))
            {
                Intent iAuthUrl = new Intent(LoginActivity.this, WebViewActivity.class);
                iAuthUrl.setData(Uri.parse(mAuthorizationUrl));
                startActivityForResult(iAuthUrl, RC_AUTHORIZE);
            }
            else
            {
                toggleControls(true);
                TextHelper.showToast(context, R.string.msg_authentication_failed, mCurrentProvider.toString());
            }
        }
    };
    
    private Handler onTokenRequestDone = new Handler()
    {
        @Override
        public void handleMessage(final Message msg)
        {
            Context context = LoginActivity.this;

            mProgressView.setVisibility(View.GONE);

            // An account is added only when a user id came back and no stored account has that id
            // for this provider; the id also fills the user name and the nickname becomes the
            // display name.
            if (msg.arg1 == Status.RESULT_OK.getCode())
            {
                Account existing = Preferences.getAccount(mCredentials.getUserId(), mCurrentProvider);
                if ((mCredentials.getUserId() != null) && (existing == null))
                {
                    Account newAccount = new Account();
                    newAccount.setDisplayName(mCredentials.getNickname());
                    newAccount.setUserId(mCredentials.getUserId());
                    newAccount.setUserName(mCredentials.getUserId());
                    newAccount.setProvider(mCurrentProvider);
                    Preferences.addAccount(newAccount);
                }

                // Credentials are saved on success even when the account already existed.
                saveCredentials(mCredentials);
                TextHelper.showToast(context, R.string.msg_authentication_succeeded, mCurrentProvider.toString());
                setResult(RESULT_OK);
            }
            else
            {
                TextHelper.showToast(context, R.string.msg_authentication_failed, mCurrentProvider.toString());
                setResult(RESULT_CANCELED);
            }
            // Reached on success and on failure, so the list is usable again for another provider.
            toggleControls(true);
        }
    };
}
