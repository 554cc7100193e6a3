/*
 * Stands in for Photobucket: its REST API (http://api.photobucket.com/, every call OAuth 1.0 HMAC-SHA1 signed with
 * the consumer key, which it recomputes), the sign-in page (http://photobucket.com/apilogin/login) and the images
 * (http://photobucket.com/albums/USER/ALBUM/[th_]NAME). A user's root album holds the user's albums ("user/album").
 */
package com.galdetix.stubs;

import static com.galdetix.stubs.ProviderServer.list;
import static com.galdetix.stubs.ProviderServer.obj;

import com.galdetix.stubs.ProviderServer.Request;
import com.galdetix.stubs.ProviderServer.Response;
import com.galdetix.stubs.ProviderServer.Token;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

final class Photobucket {

    private static final String JSON = "application/json; charset=utf-8";
    private final ProviderServer s;

    Photobucket(ProviderServer s) {
        this.s = s;
    }

    Response handle(Request r) {
        String[] seg = r.segments();
        if (r.host.equals("photobucket.com")) {
            if (r.path.equals("/apilogin/login")) {
                // The login page authorizes the request token at once and redirects to the app.
                // Photobucket instead shows a page where the user signs in and grants access.
                Token q = s.authorize("photobucket", r.param("oauth_token"));
                return q == null ? ProviderServer.page("Invalid token") : ProviderServer.redirect(
                        "login://com.galdetix/photobucket?oauth_token=" + q.id + "&extra=" + ProviderServer.enc(String.valueOf(r.param("extra"))));
            }
            String url = "http://photobucket.com" + r.path;
            Data.Photo p = find(each -> url.equals(url(each)) || url.equals(thumb(each)));
            return p == null ? null : ProviderServer.image(p);
        }
        boolean login = r.path.startsWith("/login/");
        String secret = ProviderServer.APPS.get(String.valueOf(r.param("oauth_consumer_key")));
        Token given = s.token("photobucket", r.param("oauth_token"));
        if (secret == null) return fail(login, 7, "Consumer key is invalid");
        if (r.param("oauth_token") != null && given == null) return fail(login, 7, "Token is invalid");
        if (!ProviderServer.oauthSigned(r, secret, given == null ? "" : given.secret)) {
            return fail(login, 7, "Authentication failed signature check");
        }
        if (r.path.equals("/login/request")) {
            Token q = s.issue("photobucket", null, false);
            return ProviderServer.answer("text/plain", "oauth_token=" + q.id + "&oauth_token_secret=" + q.secret, null);
        }
        if (r.path.equals("/login/access")) {
            Token a = given == null ? null : s.exchange("photobucket", given.id);
            if (a == null) return fail(true, 7, "Token is invalid");
            return ProviderServer.answer("text/plain", "oauth_token=" + a.id + "&oauth_token_secret=" + a.secret
                    + "&username=" + a.user.name + "&subdomain=api.photobucket.com", null);
        }
        if (given != null && !given.access) return fail(false, 7, "Token is invalid");
        if (seg.length == 4 && seg[0].equals("user") && seg[2].equals("following") && seg[3].equals("people")) {
            Data.User u = s.data.user("photobucket", seg[1]);
            if (u == null) return fail(false, 145, "User not found");
            return ok(obj("people", list(u.contacts(s.data), c -> obj("name", c.name))));
        }
        if (seg.length == 2 && seg[0].equals("album")) {
            String[] path = seg[1].split("/");
            Data.User u = s.data.user("photobucket", path[0]);
            Data.Album a = null;
            for (Data.Album each : u == null ? List.<Data.Album>of() : u.albums) if (path.length == 2 && each.name.equals(path[1])) a = each;
            // Only a user's root album and the albums directly in it exist, and a deeper path
            // fails with 115, though Photobucket albums can hold sub-albums of their own.
            if (u == null || path.length > 2 || path.length == 2 && a == null) return fail(false, 115, "Album not found");
            List<Data.Photo> photos = a == null ? u.loose : a.photos;
            Map<String, Object> album = obj("_attribs", obj("name", seg[1], "photo_count", photos.size(),
                    "subalbum_count", a == null ? u.albums.size() : 0));
            if (a == null && !"false".equals(r.param("recurse"))) {
                album.put("album", list(u.albums, sub -> obj("_attribs", obj("name", u.name + "/" + sub.name,
                        "photo_count", sub.photos.size(), "subalbum_count", 0, "thumb", thumb(sub.photos.get(0))))));
            }
            if (!"none".equals(r.param("media"))) {
                // public and description are fixed here, whereas Photobucket reports each photo's
                // own privacy and description.
                album.put("media", list(photos, p -> obj("_attribs", obj("name", p.name, "uploaddate", p.date.getTime(),
                        "type", "image", "public", "1"), "url", url(p), "thumb", thumb(p), "title", p.title(), "description", "")));
            }
            return ok(obj("album", album));
        }
        if (seg.length == 3 && seg[0].equals("media") && seg[2].equals("meta")) {
            Data.Photo p = find(each -> url(each).equals(seg[1]));
            if (p != null) {
                return ProviderServer.answer(JSON, ProviderServer.json(obj("stat", "ok", "Image", obj(
                        "Aperture", p.fnumber.toString(), "ExposureTime", p.exposure.toString(), "Model", p.model,
                        "ISO", p.iso, "FocalLength", p.focal.toString(), "DateTimeOriginal", p.date("yyyy-MM-dd HH:mm:ss")))), null);
            }
            return fail(false, 132, "Media not found");
        }
        return null;
    }

    private Data.Photo find(Predicate<Data.Photo> which) {
        for (Data.User u : s.data.users("photobucket")) {
            for (Data.Photo p : u.photos()) if (which.test(p)) return p;
        }
        return null;
    }

    private static String url(Data.Photo p) {
        return "http://photobucket.com/albums/" + p.user.name + (p.album == null ? "" : "/" + p.album.name) + "/" + p.name;
    }

    private static String thumb(Data.Photo p) {
        return url(p).replace("/" + p.name, "/th_" + p.name);
    }

    private static Response ok(Map<String, Object> content) {
        return ProviderServer.answer(JSON, ProviderServer.json(obj("status", "OK", "content", content,
                "format", "json", "method", "GET")), null);
    }

    /** The error answer: form-encoded for the login calls (read as text), JSON for the others. */
    private static Response fail(boolean login, int code, String message) {
        return login ? ProviderServer.answer("text/plain", "status=Exception&code=" + code + "&message=" + ProviderServer.enc(message), null)
                : ProviderServer.answer(JSON, ProviderServer.json(obj("status", "Exception", "code", code, "message", message,
                        "stat", "fail", "format", "json")), null);
    }
}
