/*
 * Holds a provider's authentication state: token and secret, a session id with the time it was
 * set, an anonymous flag, a nickname and free-form extras. Everything except the tag survives
 * serialization. Reading the anonymous flag forces it to true whenever no token is set, and the
 * session age is measured from the last non-null setSessionId call.
 */
package com.galdetix.Data;

import java.io.Serializable;
import java.util.Date;

public class Credentials implements Serializable
{
	private static final long serialVersionUID = -5331888291459634632L;
	
	private String nickname = null;
	private String username = null;
	private String token = null;
	private String secret = null;
	private Date generated = null;
	private boolean anonymous = true;
	private String sessionid = null;
	private String extras = null;
	
	private Provider provider = null;
	private transient Object tag = null;

	public Credentials(Provider provider)
	{
		this.provider = provider;
	}
	
	public Credentials(Provider provider, String username)
	{
		this.provider = provider;
		this.username = username;
	}
	
	public String getNickname() { return nickname; }
	/**
	 * The username field doubles as the user id; setUserId writes the same field.
	 */
	public String getUserId() { return username; }
	public String getToken() { return token; }
	public String getSecret() { return secret; }
	public String getSessionId() { return sessionid; }
	/**
	 * Reading has a side effect: with no token, the flag is reset to true and stays true after a
	 * token is set later. Set the token before calling setAnonymous(false) and reading this.
	 */
	public boolean getAnonymous() { if(token == null) anonymous = true; return anonymous; }
	public Object getTag() { return tag; }
	public String getExtras() { return extras; }
	public Provider getProvider() { return provider; }
	
	public void setAnonymous(boolean anonymous)
	{
		this.anonymous = anonymous;
		// Marking the credentials anonymous drops the timestamp, so getSessionIdAge returns
		// Long.MAX_VALUE even though the session id is kept.
		if(this.anonymous) this.generated = null;
	}
	public void setTag(Object tag)
	{
		this.tag = tag;
	}
	public void setExtras(String extras)
	{
		this.extras = extras;
	}
	public void setNickname(String nickname)
	{
		this.nickname = nickname;
	}
	public void setUserId(String userid)
	{
		this.username = userid;
	}
	public void setToken(String token)
	{
		this.token = token;
	}
	public void setProvider(Provider provider)
	{
		this.provider = provider;
	}
	public void setSessionId(String sessionId)
	{
		// A non-null id restarts the age clock; null clears both the id and the timestamp.
		if(sessionId != null)
		{
			this.generated = new Date();
			this.sessionid = sessionId;
		}
		else 
		{
			this.generated = null;
			this.sessionid = null;
		}
	}
	public void setSecret(String secret)
	{
		this.secret = secret;
	}
	
	/**
	 * Milliseconds since setSessionId. It returns Long.MAX_VALUE, larger than any age limit, when
	 * either the id or the timestamp is missing.
	 */
	public long getSessionIdAge()
	{
		if(sessionid != null && generated != null)
		{
			Date now = new Date();
			return now.getTime()-generated.getTime();
		}
		else return Long.MAX_VALUE;
	}
}
