/*
 * Stands in for Flickr: its REST API (https://api.flickr.com/services/rest/, format=json answers wrapped in
 * jsonFlickrApi(...)), the mobile sign-in page (https://m.flickr.com/services/auth/), buddy icons
 * (http://www.flickr.com/buddyicons/...) and the photo servers (http://farmN.static.flickr.com/...). It checks the
 * api_key, recomputes api_sig (md5 of the secret and the sorted names and values) and knows the tokens it issued.
 */
package com.galdetix.stubs;

import static com.galdetix.stubs.ProviderServer.list;
import static com.galdetix.stubs.ProviderServer.obj;

import com.galdetix.stubs.ProviderServer.Request;
import com.galdetix.stubs.ProviderServer.Response;
import com.galdetix.stubs.ProviderServer.Token;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Flickr {

    private static final Pattern IMAGE = Pattern.compile("/(\\d+)/(\\d+)_([a-z0-9]+)(_[a-z])?\\.jpg");
    private final ProviderServer s;

    Flickr(ProviderServer s) {
        this.s = s;
    }

    Response handle(Request r) {
        String secret = ProviderServer.APPS.get(String.valueOf(r.param("api_key")));
        if (r.host.equals("m.flickr.com") && r.path.equals("/services/auth/")) {
            if (secret == null || !signed(r, secret) || r.param("perms") == null) {
                return ProviderServer.page("Oops! Flickr can't find a valid callback URL.");
            }
            Token frob = s.issue("flickr", s.signInUser("flickr"), false);
            return ProviderServer.redirect("login://com.galdetix/flickr?frob=" + frob.id);
        }
        if (r.host.equals("www.flickr.com") && r.path.startsWith("/buddyicons/")) {
            Data.User u = user(r.path.substring(12).replace(".jpg", ""));
            return u == null ? null : ProviderServer.image(u.photos().get(0));
        }
        Matcher m = IMAGE.matcher(r.path);
        if (r.host.matches("farm\\d+\\.static\\.flickr\\.com") && m.matches()) {
            Data.Photo p = s.data.photo("flickr", m.group(2));
            boolean same = p != null && r.host.equals("farm" + farm(p) + ".static.flickr.com")
                    && m.group(1).equals(server(p)) && m.group(3).equals(secret(p));
            return same ? ProviderServer.image(p) : null;
        }
        if (!r.host.equals("api.flickr.com") || !r.path.equals("/services/rest/")) return null;
        if (secret == null) return fail(100, "Invalid API Key (Key not found)");
        boolean signed = r.param("api_sig") != null;
        if (signed && !signed(r, secret)) return fail(96, "Invalid signature");
        Token t = null;
        if (r.param("auth_token") != null) {
            if (!signed) return fail(97, "Missing signature");
            if ((t = s.access("flickr", r.param("auth_token"))) == null) return fail(98, "Invalid auth token");
        }
        String method = String.valueOf(r.param("method"));
        switch (method) {
            case "flickr.auth.getToken": {
                Token a = signed ? s.exchange("flickr", r.param("frob")) : null;
                if (a == null) return fail(signed ? 108 : 97, signed ? "Invalid frob" : "Missing signature");
                // The perms are always read, whatever the sign-in asked for.
                return ok(obj("auth", obj("token", content(a.id), "perms", content("read"),
                        "user", obj("nsid", nsid(a.user), "username", a.user.name, "fullname", a.user.displayName()))));
            }
            case "flickr.people.findByUsername":
            case "flickr.people.findByEmail": {
                // An email is matched by its part before '@' against the user names, not against
                // an email address held by the account as on Flickr.
                String name = method.endsWith("Email") ? r.param("find_email").split("@")[0] : r.param("username");
                Data.User u = s.data.user("flickr", String.valueOf(name));
                if (u == null) return fail(1, "User not found");
                return ok(obj("user", obj("id", nsid(u), "nsid", nsid(u), "username", content(u.name))));
            }
            case "flickr.contacts.getList":
            case "flickr.contacts.getPublicList": {
                Data.User u = method.endsWith("PublicList") ? user(r.param("user_id")) : t == null ? null : t.user;
                if (u == null) return method.endsWith("PublicList") ? fail(1, "User not found") : fail(99, "Insufficient permissions");
                List<Data.User> contacts = u.contacts(s.data);
                // Contact and photo lists come whole on one page and ignore page and per_page,
                // whereas Flickr splits them into pages.
                return ok(obj("contacts", obj("page", 1, "pages", 1, "perpage", 1000, "total", contacts.size(),
                        "contact", list(contacts, c -> obj("nsid", nsid(c), "username", c.name, "realname", c.displayName())))));
            }
            case "flickr.photosets.getList": {
                Data.User u = r.param("user_id") != null ? user(r.param("user_id")) : t == null ? null : t.user;
                if (u == null) return fail(1, "User not found");
                return ok(obj("photosets", obj("photoset", list(u.albums, a -> {
                    Data.Photo cover = a.photos.get(0);
                    return obj("id", a.id, "primary", cover.id, "secret", secret(cover), "server", server(cover),
                            "farm", farm(cover), "photos", a.photos.size(), "videos", 0,
                            "title", content(a.title()), "description", content(""));
                }))));
            }
            case "flickr.photosets.getPhotos": {
                Data.Album a = s.data.album("flickr", r.param("photoset_id"));
                if (a == null) return fail(1, "Photoset not found");
                return ok(obj("photoset", obj("id", a.id, "primary", a.photos.get(0).id, "owner", nsid(a.user),
                        "photo", photos(r, a.photos), "page", 1, "pages", 1, "total", a.photos.size())));
            }
            case "flickr.photos.getNotInSet": {
                if (t == null) return fail(99, "Insufficient permissions");
                return ok(obj("photos", obj("page", 1, "pages", 1, "perpage", 500, "total", t.user.loose.size(),
                        "photo", photos(r, t.user.loose))));
            }
            case "flickr.photos.getExif": {
                Data.Photo p = s.data.photo("flickr", r.param("photo_id"));
                if (p == null) return fail(1, "Photo not found");
                return ok(obj("photo", obj("id", p.id, "secret", secret(p), "server", server(p), "farm", farm(p),
                        "camera", p.model, "exif", Arrays.asList(
                                tag("IFD0", "Model", p.model),
                                tag("ExifIFD", "ExposureTime", p.exposure.toString()),
                                tag("ExifIFD", "FNumber", String.valueOf(p.fnumber.floatValue())),
                                tag("ExifIFD", "ISO", String.valueOf(p.iso)),
                                tag("ExifIFD", "DateTimeOriginal", p.date("yyyy:MM:dd HH:mm:ss")),
                                tag("ExifIFD", "FocalLength", p.focal.floatValue() + " mm")))));
            }
            default:
                return fail(112, "Method \"" + method + "\" not found");
        }
    }

    private List<Object> photos(Request r, List<Data.Photo> photos) {
        List<String> extras = Arrays.asList(String.valueOf(r.param("extras")).split(","));
        return list(photos, p -> {
            Map<String, Object> m = obj("id", p.id, "owner", nsid(p.user), "secret", secret(p), "server", server(p),
                    "farm", farm(p), "title", p.title(), "isprimary", p.album != null && p == p.album.photos.get(0) ? "1" : "0");
            // lastupdate is the photo's DateTimeOriginal, not the time the photo was last changed
            // as on Flickr.
            if (extras.contains("last_update")) m.put("lastupdate", String.valueOf(p.date.getTime() / 1000));
            for (String[] size : new String[][] {{"s", "_s"}, {"m", ""}, {"l", "_b"}}) {
                if (!extras.contains("url_" + size[0])) continue;
                m.put("url_" + size[0], "http://farm" + farm(p) + ".static.flickr.com/" + server(p) + "/"
                        + p.id + "_" + secret(p) + size[1] + ".jpg");
                // Each size reports 96 by 72, whereas Flickr gives the real dimensions of each
                // size.
                m.put("height_" + size[0], 72);
                m.put("width_" + size[0], 96);
            }
            return m;
        });
    }

    /** The user whose NSID (or id, or name) this is. */
    private Data.User user(String nsid) {
        return nsid == null ? null : s.data.user("flickr", nsid.replace("@N00", ""));
    }

    private static String nsid(Data.User u) {
        return u.id + "@N00";
    }

    private static int farm(Data.Photo p) {
        return 1 + (int) (Long.parseLong(p.id) % 9);
    }

    private static String server(Data.Photo p) {
        return String.valueOf(1000 + Long.parseLong(p.id) % 9000);
    }

    private static String secret(Data.Photo p) {
        return p.key;
    }

    /** api_sig: md5 of the secret followed by each parameter's name and value, sorted by name. */
    private static boolean signed(Request r, String secret) {
        StringBuilder base = new StringBuilder(secret);
        for (String name : r.raw.keySet()) if (!name.equals("api_sig")) base.append(name).append(r.param(name));
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(base.toString().getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, md5)).equals(r.param("api_sig"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, Object> tag(String space, String tag, String raw) {
        return obj("tagspace", space, "tag", tag, "label", tag, "raw", content(raw));
    }

    private static Map<String, Object> content(String text) {
        return obj("_content", text);
    }

    private static Response ok(Map<String, Object> answer) {
        answer.put("stat", "ok");
        return ProviderServer.answer("text/plain; charset=utf-8", "jsonFlickrApi(" + ProviderServer.json(answer) + ")", null);
    }

    private static Response fail(int code, String message) {
        return ProviderServer.answer("text/plain; charset=utf-8",
                "jsonFlickrApi(" + ProviderServer.json(obj("stat", "fail", "code", code, "message", message)) + ")", null);
    }
}
