/*
 * Stands in for Facebook: the Graph API (https://graph.facebook.com/, reached through CONNECT and TLS), its OAuth
 * token exchange (/oauth/access_token) and the sign-in dialog (https://www.facebook.com/dialog/oauth). Pictures are
 * served at https://graph.facebook.com/ID/picture: a photo's bytes, or for an album or user a redirect to its first
 * photo. Errors are Graph error objects ({"error":{...}}): an alias that does not exist with status 404, as the Graph
 * API answers it, others with status 200.
 */
package com.galdetix.stubs;

import static com.galdetix.stubs.ProviderServer.list;
import static com.galdetix.stubs.ProviderServer.obj;

import com.galdetix.stubs.ProviderServer.Request;
import com.galdetix.stubs.ProviderServer.Response;
import com.galdetix.stubs.ProviderServer.Token;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

final class Facebook {

    private static final String GRAPH = "https://graph.facebook.com/";
    private static final String JSON = "text/javascript; charset=UTF-8";
    private static final String DATE = "yyyy-MM-dd'T'HH:mm:ssZ";
    private final ProviderServer s;

    Facebook(ProviderServer s) {
        this.s = s;
    }

    Response handle(Request r) {
        if (r.host.equals("www.facebook.com")) {
            String back = r.param("redirect_uri");
            if (!r.path.equals("/dialog/oauth")) return null;
            // Any redirect_uri is accepted here, whereas Facebook checks it against the app's
            // settings.
            if (!ProviderServer.APPS.containsKey(String.valueOf(r.param("client_id"))) || back == null) {
                return ProviderServer.page("An error occurred with this application. Please try again later.");
            }
            // The dialog signs in a user and redirects with a code at once, without the sign-in or
            // permission page that Facebook shows.
            Token code = s.issue("facebook", s.signInUser("facebook"), false);
            return ProviderServer.redirect(back + (back.contains("?") ? "&" : "?") + "code=" + code.id);
        }
        if (!r.host.equals("graph.facebook.com")) return null;
        if (r.path.equals("/oauth/access_token")) {
            String secret = ProviderServer.APPS.get(String.valueOf(r.param("client_id")));
            if (secret == null || !secret.equals(r.param("client_secret"))) return error(1, "Error validating application.");
            Token a = s.exchange("facebook", r.param("code"));
            if (a == null) return error(100, "Error validating verification code.");
            return ProviderServer.answer("text/plain; charset=UTF-8", "access_token=" + a.id + "&expires=5183999", null);
        }
        Token t = null;
        if (r.param("access_token") != null && (t = s.access("facebook", r.param("access_token"))) == null) {
            return error(190, "Invalid OAuth access token.");
        }
        String[] seg = r.segments();
        if (seg.length > 2) return null;
        if (seg[0].equals("me") && t == null) {
            return error(2500, "An active access token must be used to query information about the current user.");
        }
        Data.User u = seg[0].equals("me") ? t.user : s.data.user("facebook", seg[0]);
        Data.Album a = s.data.album("facebook", seg[0]);
        Data.Photo p = s.data.photo("facebook", seg[0]);
        String what = seg.length == 2 ? seg[1] : "";
        if (what.equals("picture")) {
            if (p != null) return ProviderServer.image(p);
            Data.Photo first = u != null ? u.photos().get(0) : a != null ? a.photos.get(0) : null;
            return first == null ? null : ProviderServer.redirect(GRAPH + first.id + "/picture");
        }
        if (u != null && what.isEmpty()) return ok(user(u), null);
        if (u != null && what.equals("friends")) {
            if (t == null) return error(104, "An access token is required to request this resource.");
            return ok(obj("data", list(u.contacts(s.data), this::user)), null);
        }
        if (u != null && what.equals("albums")) {
            return ok(obj("data", list(u.albums, album -> obj("id", album.id, "from", user(u), "name", album.title(),
                    "link", "http://www.facebook.com/album.php?aid=" + album.id, "count", album.photos.size(),
                    "type", "normal", "created_time", ProviderServer.date(DATE, album.created()),
                    "updated_time", ProviderServer.date(DATE, album.updated())))), null);
        }
        if (a != null && what.equals("photos")) {
            List<Data.Photo> newestFirst = new ArrayList<>(a.photos);
            Collections.reverse(newestFirst);
            // Every photo gets the same 96 by 72 size, and picture and source are one URL to the
            // full photo. Facebook gives a thumbnail and the full size, each with its real
            // dimensions.
            return ok(obj("data", list(newestFirst, photo -> obj("id", photo.id, "from", user(a.user),
                    "name", photo.title(), "picture", GRAPH + photo.id + "/picture", "source", GRAPH + photo.id + "/picture",
                    "height", 72, "width", 96, "link", "http://www.facebook.com/photo.php?fbid=" + photo.id,
                    "created_time", photo.date(DATE), "updated_time", photo.date(DATE)))), a.updated());
        }
        if (u == null && a == null && p == null) {
            Response missing = error(803, "(#803) Some of the aliases you requested do not exist: " + seg[0]);
            missing.status = 404;
            return missing;
        }
        return null;
    }

    private Map<String, Object> user(Data.User u) {
        return obj("id", u.id, "name", u.displayName(), "username", u.name);
    }

    private static Response ok(Map<String, Object> answer, java.util.Date modified) {
        return ProviderServer.answer(JSON, ProviderServer.json(answer), modified);
    }

    private static Response error(int code, String message) {
        return ok(obj("error", obj("message", message, "type", "OAuthException", "code", code)), null);
    }
}
