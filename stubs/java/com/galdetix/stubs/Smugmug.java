/*
 * Stands in for SmugMug: its JSON API 1.2.2 (https://api.smugmug.com/services/api/json/1.2.2/), the OAuth sign-in
 * page (https://api.smugmug.com/services/oauth/authorize.mg) and the users' photo hosts (http://NICK.smugmug.com/).
 * A call carries either an anonymous SessionID it issued or an OAuth HMAC-SHA1 signature, which it recomputes. An
 * album folder holding a "password" file is password-protected: only its owner, or a call with that Password, gets
 * its images.
 */
package com.galdetix.stubs;

import static com.galdetix.stubs.ProviderServer.list;
import static com.galdetix.stubs.ProviderServer.obj;

import com.galdetix.stubs.ProviderServer.Request;
import com.galdetix.stubs.ProviderServer.Response;
import com.galdetix.stubs.ProviderServer.Token;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Smugmug {

    private static final String API = "/services/api/json/1.2.2/";
    private static final String DATE = "yyyy-MM-dd HH:mm:ss";
    private static final Pattern IMAGE = Pattern.compile("/photos/(\\d+)_([a-z0-9]+)-\\w+\\.jpg");
    private final ProviderServer s;

    Smugmug(ProviderServer s) {
        this.s = s;
    }

    Response handle(Request r) {
        if (r.host.equals("api.smugmug.com")) {
            if (r.path.equals("/services/oauth/authorize.mg")) {
                Token q = s.authorize("smugmug", r.param("oauth_token"));
                return q == null ? ProviderServer.page("Invalid or expired token.") : ProviderServer.redirect(
                        "login://com.galdetix/smugmug?oauth_token=" + q.id + "&oauth_secret=" + q.secret);
            }
            return r.path.equals(API) ? api(r) : null;
        }
        Data.User owner = s.data.user("smugmug", r.host.substring(0, r.host.indexOf('.')));
        if (owner == null) return null;
        if (r.path.equals("/photos/random.mg")) {
            Data.Album a = s.data.album("smugmug", r.param("AlbumID"));
            boolean same = a != null && a.user == owner && a.key.equals(r.param("AlbumKey"));
            // This stub always serves the album's first photo, whereas SmugMug's random.mg picks a
            // random image from the album.
            return same ? ProviderServer.image(a.photos.get(0)) : null;
        }
        Matcher m = IMAGE.matcher(r.path);
        Data.Photo p = m.matches() ? s.data.photo("smugmug", m.group(1)) : null;
        return p != null && p.user == owner && p.key.equals(m.group(2)) ? ProviderServer.image(p) : null;
    }

    private Response api(Request r) {
        String method = String.valueOf(r.param("method"));
        if (method.equals("smugmug.login.anonymously")) {
            if (!ProviderServer.APPS.containsKey(String.valueOf(r.param("APIKey")))) return fail(18, "invalid API key");
            return ok(method, obj("Login", obj("Session", obj("id", s.issue("smugmug-session", null, true).id))));
        }
        Token t = null;
        if (r.param("oauth_signature") != null) {
            String secret = ProviderServer.APPS.get(String.valueOf(r.param("oauth_consumer_key")));
            if (secret == null) return fail(18, "invalid API key");
            Token given = s.token("smugmug", r.param("oauth_token"));
            if (r.param("oauth_token") != null && given == null) return fail(36, "invalid/used token");
            if (!ProviderServer.oauthSigned(r, secret, given == null ? "" : given.secret)) return fail(35, "invalid signature");
            t = given != null && given.access ? given : null;
            if (method.equals("smugmug.auth.getRequestToken")) {
                Token q = s.issue("smugmug", null, false);
                return ok(method, obj("Auth", obj("Token", obj("id", q.id, "Secret", q.secret))));
            }
            if (method.equals("smugmug.auth.getAccessToken")) {
                Token a = given == null ? null : s.exchange("smugmug", given.id);
                if (a == null) return fail(36, "invalid/used token");
                return ok(method, obj("Auth", obj("Token", obj("id", a.id, "Secret", a.secret, "Access", "Full",
                        "Permissions", "Read"), "User", user(a.user))));
            }
        } else if (s.access("smugmug-session", r.param("SessionID")) == null) {
            return fail(3, "invalid session");
        }
        List<String> extras = Arrays.asList(String.valueOf(r.param("Extras")).split(","));
        switch (method) {
            case "smugmug.friends.get": {
                if (t == null) return fail(1, "invalid login");
                return ok(method, obj("Friends", list(t.user.contacts(s.data), this::user)));
            }
            case "smugmug.albums.get": {
                Data.User u = s.data.user("smugmug", String.valueOf(r.param("NickName")));
                if (u == null) return fail(4, "invalid user");
                boolean owner = t != null && t.user == u;
                return ok(method, obj("Albums", list(u.albums, a -> {
                    Map<String, Object> m = obj("id", Long.parseLong(a.id), "Key", a.key, "Title", a.title());
                    // Description is always an empty string in this stub, whereas SmugMug's
                    // albums.get fills this extra with the album's own description.
                    if (extras.contains("Description")) m.put("Description", "");
                    if (extras.contains("ImageCount")) m.put("ImageCount", a.photos.size());
                    if (extras.contains("LastUpdated")) m.put("LastUpdated", ProviderServer.date(DATE, a.updated()));
                    if (extras.contains("Passworded")) m.put("Passworded", a.password != null);
                    if (extras.contains("Password") && owner && a.password != null) m.put("Password", a.password);
                    if (extras.contains("Highlight") && a.password == null) {
                        Data.Photo h = a.photos.get(0);
                        m.put("Highlight", obj("id", Long.parseLong(h.id), "Key", h.key));
                    }
                    return m;
                })));
            }
            case "smugmug.images.get": {
                Data.Album a = s.data.album("smugmug", r.param("AlbumID"));
                if (a == null || !a.key.equals(r.param("AlbumKey"))) return fail(5, "invalid album");
                boolean allowed = a.password == null || t != null && t.user == a.user || a.password.equals(r.param("Password"));
                if (!allowed) return fail(31, "invalid password");
                String host = "http://" + a.user.name + ".smugmug.com/photos/";
                return ok(method, obj("Album", obj("id", Long.parseLong(a.id), "Key", a.key, "ImageCount", a.photos.size(),
                        "Images", list(a.photos, p -> {
                            Map<String, Object> m = obj("id", Long.parseLong(p.id), "Key", p.key);
                            if (extras.contains("FileName")) m.put("FileName", p.name);
                            // Caption is always an empty string here, whereas SmugMug's images.get
                            // returns each image's own caption for this extra.
                            if (extras.contains("Caption")) m.put("Caption", "");
                            if (extras.contains("LastUpdated")) m.put("LastUpdated", p.date(DATE));
                            for (String size : new String[] {"Small", "Medium", "Large"}) {
                                String url = host + p.id + "_" + p.key + "-" + size.charAt(0) + ".jpg";
                                if (extras.contains(size + "URL")) m.put(size + "URL", url);
                            }
                            return m;
                        }))));
            }
            case "smugmug.images.getEXIF": {
                Data.Photo p = s.data.photo("smugmug", r.param("ImageID"));
                if (p == null || !p.key.equals(r.param("ImageKey"))) return fail(5, "invalid image");
                return ok(method, obj("Image", obj("id", Long.parseLong(p.id), "Key", p.key,
                        "Aperture", "f/" + p.fnumber.floatValue(), "ExposureTime", p.exposure.toString(),
                        "Model", p.model, "ISO", p.iso, "FocalLength", p.focal.toString(),
                        "DateTimeOriginal", p.date(DATE))));
            }
            default:
                return fail(17, "invalid method");
        }
    }

    private Map<String, Object> user(Data.User u) {
        return obj("NickName", u.name, "DisplayName", u.displayName(), "URL", "http://" + u.name + ".smugmug.com");
    }

    private static Response ok(String method, Map<String, Object> answer) {
        Map<String, Object> all = obj("stat", "ok", "method", method);
        all.putAll(answer);
        return ProviderServer.answer("application/json; charset=utf-8", ProviderServer.json(all), null);
    }

    private static Response fail(int code, String message) {
        return ProviderServer.answer("application/json; charset=utf-8",
                ProviderServer.json(obj("stat", "fail", "code", code, "message", message)), null);
    }
}
