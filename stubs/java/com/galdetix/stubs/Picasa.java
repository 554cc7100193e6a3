/*
 * Stands in for Picasa Web Albums' data API (https://picasaweb.google.com/data/feed/api/user/...), its images
 * (http://picasaweb.google.com/data/media/...) and Google's AuthSub sign-in (https://www.google.com/accounts/...).
 * Feeds are compact Atom (no whitespace between elements), with gphoto:id before media:group and empty media elements,
 * as the app's pull parsers need. Errors come back as a GData <errors> document: an unknown user or album with status
 * 404, as Picasa answers them, others with status 200.
 */
package com.galdetix.stubs;

import com.galdetix.stubs.ProviderServer.Request;
import com.galdetix.stubs.ProviderServer.Response;
import com.galdetix.stubs.ProviderServer.Token;

import java.util.Date;
import java.util.List;

final class Picasa {

    private static final String FEED = "/data/feed/api/user/";
    private static final String HOST = "http://picasaweb.google.com";
    private static final String ATOM = "application/atom+xml; charset=UTF-8";
    private static final String DATE = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private final ProviderServer s;

    Picasa(ProviderServer s) {
        this.s = s;
    }

    Response handle(Request r) {
        if (r.path.equals("/accounts/AuthSubRequest")) {
            String next = r.param("next"), scope = r.param("scope");
            if (next == null || scope == null || !scope.matches("https?://picasaweb\\.google\\.com/data/.*")) {
                return ProviderServer.page("The page you requested is invalid.");
            }
            return ProviderServer.redirect(next + "?token=" + s.issue("picasa", s.signInUser("picasa"), false).id);
        }
        if (r.path.equals("/accounts/AuthSubSessionToken")) {
            Token session = s.exchange("picasa", authSub(r));
            return ProviderServer.answer("text/plain",
                    session == null ? "Error=Invalid AuthSub token.\n" : "Token=" + session.id + "\n", null);
        }
        if (!r.host.equals("picasaweb.google.com")) return null;
        String[] seg = r.segments();
        if (r.path.startsWith("/data/media/") && seg.length == 5) {
            Data.Photo p = s.data.photo("picasa", seg[2]);
            return p == null ? null : ProviderServer.image(p);
        }
        if (!r.path.startsWith(FEED) || seg.length < 5) return null;
        Token t = null;
        if (authSub(r) != null && (t = s.access("picasa", authSub(r))) == null) return error("Token invalid");
        Data.User u = seg[4].equals("default") ? (t == null ? null : t.user) : s.data.user("picasa", seg[4]);
        if (u == null) return notFound(error("Unknown user."));
        if (seg.length == 5) return albums(r, u);
        if (seg.length == 6 && seg[5].equals("contacts")) return contacts(u);
        Data.Album a = seg.length == 7 && seg[5].equals("albumid") ? s.data.album("picasa", seg[6]) : null;
        if (a == null || a.user != u) return notFound(error("No album found."));
        return photos(r, a);
    }

    /** The token of an "Authorization: AuthSub token=..." header, or null. */
    private static String authSub(Request r) {
        String h = r.header("Authorization");
        return h == null || !h.startsWith("AuthSub token=") ? null : h.substring(14).replace("\"", "");
    }

    private Response albums(Request r, Data.User u) {
        StringBuilder x = feed().append("<gphoto:user>").append(ProviderServer.xml(u.name)).append("</gphoto:user>")
                .append("<gphoto:nickname>").append(ProviderServer.xml(u.displayName())).append("</gphoto:nickname>");
        int max = r.param("max-results") == null ? Integer.MAX_VALUE : Integer.parseInt(r.param("max-results"));
        for (Data.Album a : u.albums.subList(0, Math.min(max, u.albums.size()))) {
            x.append("<entry><published>").append(ProviderServer.date(DATE, a.created()))
                    .append("</published><updated>").append(ProviderServer.date(DATE, a.updated()))
                    .append("</updated><title>").append(ProviderServer.xml(a.title()))
                    .append("</title><gphoto:id>").append(a.id)
                    .append("</gphoto:id><gphoto:numphotos>").append(a.photos.size())
                    .append("</gphoto:numphotos><media:group><media:description/>");
            thumbnails(x, a.photos.get(0), r.param("thumbsize"));
            x.append("</media:group></entry>");
        }
        return ProviderServer.answer(ATOM, x.append("</feed>").toString(), newest(u.photos()));
    }

    private Response contacts(Data.User u) {
        StringBuilder x = feed();
        for (Data.User c : u.contacts(s.data)) {
            x.append("<entry><gphoto:user>").append(ProviderServer.xml(c.name)).append("</gphoto:user><gphoto:nickname>")
                    .append(ProviderServer.xml(c.displayName())).append("</gphoto:nickname></entry>");
        }
        return ProviderServer.answer(ATOM, x.append("</feed>").toString(), null);
    }

    private Response photos(Request r, Data.Album a) {
        StringBuilder x = feed().append("<updated>").append(ProviderServer.date(DATE, a.updated())).append("</updated>");
        for (Data.Photo p : a.photos) {
            x.append("<entry><title>").append(ProviderServer.xml(p.name)).append("</title><gphoto:id>").append(p.id)
                    .append("</gphoto:id><updated>").append(p.date(DATE)).append("</updated><published>")
                    .append(p.date(DATE)).append("</published><summary/><media:group><media:content url='")
                    .append(url(p, "s" + (r.param("imgmax") == null ? "d" : r.param("imgmax"))))
                    .append("' type='image/jpeg' height='72' width='96'/>");
            thumbnails(x, p, r.param("thumbsize"));
            x.append("</media:group><exif:tags><exif:fstop>").append(p.fnumber.floatValue())
                    .append("</exif:fstop><exif:exposure>").append(p.exposure.floatValue())
                    .append("</exif:exposure><exif:model>").append(ProviderServer.xml(p.model))
                    .append("</exif:model><exif:iso>").append(p.iso)
                    .append("</exif:iso><exif:focallength>").append(p.focal.floatValue())
                    .append("</exif:focallength><exif:time>").append(p.date.getTime())
                    .append("</exif:time></exif:tags></entry>");
        }
        return ProviderServer.answer(ATOM, x.append("</feed>").toString(), a.updated());
    }

    /** One empty media:thumbnail per size asked for in thumbsize (e.g. "150c,912"). */
    private static void thumbnails(StringBuilder x, Data.Photo p, String sizes) {
        for (String size : (sizes == null ? "72" : sizes).split(",")) {
            x.append("<media:thumbnail url='").append(url(p, "s" + size)).append("' height='72' width='96'/>");
        }
    }

    private static String url(Data.Photo p, String size) {
        return HOST + "/data/media/" + p.id + "/" + size + "/" + p.name;
    }

    private static StringBuilder feed() {
        return new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><feed xmlns='http://www.w3.org/2005/Atom'"
                + " xmlns:gphoto='http://schemas.google.com/photos/2007' xmlns:media='http://search.yahoo.com/mrss/'"
                + " xmlns:exif='http://schemas.google.com/photos/exif/2007'>");
    }

    private static Response error(String reason) {
        return ProviderServer.answer("application/xml", "<?xml version='1.0' encoding='UTF-8'?><errors"
                + " xmlns='http://schemas.google.com/g/2005'><error><domain>GData</domain><code>serviceError</code>"
                + "<internalReason>" + reason + "</internalReason></error></errors>", null);
    }

    private static Response notFound(Response error) {
        error.status = 404;
        return error;
    }

    private static Date newest(List<Data.Photo> photos) {
        Date d = new Date(0);
        for (Data.Photo p : photos) if (p.date.after(d)) d = p.date;
        return d;
    }
}
