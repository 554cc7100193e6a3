/*
 * Stands in for the providers' photo stores: reads stubs/data/<provider>/<user>/<album>/<photo>.jpg once, with the
 * EXIF of each file. A JPEG directly in a user's folder is a photo in no album (Flickr's photostream); a file named
 * "password" in an album folder protects that album (its first line not starting with "#"). Ids, keys and secrets
 * are derived from the paths, so they stay the same from run to run; dates are the photos' DateTimeOriginal (UTC).
 */
package com.galdetix.stubs;

import com.drew.lang.Rational;
import com.drew.metadata.Directory;
import com.drew.metadata.exif.ExifDirectory;
import com.drew.metadata.exif.ExifReader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.zip.CRC32;

final class Data {

    static final class User {
        final String provider, name, id;
        final List<Album> albums = new ArrayList<>();
        final List<Photo> loose = new ArrayList<>();

        User(String provider, String name) {
            this.provider = provider;
            this.name = name;
            this.id = id(provider + "/" + name);
        }

        /** "jack.smith" gives "Jack Smith". */
        String displayName() {
            // The display name is built from the folder name, split at '.', '_' and '-', whereas
            // the services keep a full name that is separate from the user name.
            StringBuilder s = new StringBuilder();
            for (String w : name.split("[._-]")) {
                s.append(s.length() > 0 ? " " : "").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
            }
            return s.toString();
        }

        List<User> contacts(Data data) {
            // Every other user of the same provider counts as a contact, whereas each of the
            // services keeps a separate contact list for each user.
            List<User> others = new ArrayList<>(data.users(provider));
            others.remove(this);
            return others;
        }

        /** All photos, those in no album first. */
        List<Photo> photos() {
            List<Photo> all = new ArrayList<>(loose);
            for (Album a : albums) all.addAll(a.photos);
            return all;
        }
    }

    static final class Album {
        final User user;
        final String name, id, key;
        final List<Photo> photos = new ArrayList<>();
        String password;

        Album(User user, String name) {
            this.user = user;
            this.name = name;
            this.id = id(user.provider + "/" + user.name + "/" + name);
            this.key = Long.toString(Long.parseLong(id("key:" + id)), 36);
        }

        String title() {
            return name.replace('_', ' ');
        }

        /**
         * An album's created and updated times are those of its oldest and newest photos, since
         * the photos are sorted by date when read. A real album keeps its own times.
         */
        Date created() {
            return photos.get(0).date;
        }

        Date updated() {
            return photos.get(photos.size() - 1).date;
        }
    }

    static final class Photo {
        final User user;
        final Album album;
        final File file;
        final String name, id, key;
        final Date date;
        final String model;
        final Rational fnumber, exposure, focal;
        final int iso;

        Photo(User user, Album album, File file) throws Exception {
            this.user = user;
            this.album = album;
            this.file = file;
            this.name = file.getName();
            this.id = id(user.provider + "/" + user.name + "/" + (album == null ? "" : album.name + "/") + name);
            this.key = Long.toString(Long.parseLong(id("key:" + id)), 36);
            Directory exif = new ExifReader(file).extract().getDirectory(ExifDirectory.class);
            date = exifDate().parse(exif.getString(ExifDirectory.TAG_DATETIME_ORIGINAL));
            model = exif.getString(ExifDirectory.TAG_MODEL);
            fnumber = exif.getRational(ExifDirectory.TAG_FNUMBER);
            exposure = exif.getRational(ExifDirectory.TAG_EXPOSURE_TIME);
            focal = exif.getRational(ExifDirectory.TAG_FOCAL_LENGTH);
            iso = exif.getInt(ExifDirectory.TAG_ISO_EQUIVALENT);
        }

        /** The file name without ".jpg". */
        String title() {
            return name.substring(0, name.lastIndexOf('.'));
        }

        /** For example "2011:04:02 15:16:22" with "yyyy:MM:dd HH:mm:ss". */
        String date(String pattern) {
            return ProviderServer.date(pattern, date);
        }
    }

    private final Map<String, List<User>> users = new TreeMap<>();
    final Date newest;

    Data(File root) throws Exception {
        Date last = new Date(0);
        for (File provider : folders(root)) {
            List<User> list = new ArrayList<>();
            users.put(provider.getName(), list);
            for (File folder : folders(provider)) {
                User user = new User(provider.getName(), folder.getName());
                list.add(user);
                for (File f : photos(folder)) user.loose.add(new Photo(user, null, f));
                for (File sub : folders(folder)) {
                    Album album = new Album(user, sub.getName());
                    for (File f : photos(sub)) album.photos.add(new Photo(user, album, f));
                    album.photos.sort((a, b) -> a.date.compareTo(b.date));
                    File password = new File(sub, "password");
                    if (password.exists()) {
                        for (String line : Files.readAllLines(password.toPath(), StandardCharsets.UTF_8)) {
                            if (album.password == null && !line.startsWith("#")) album.password = line.trim();
                        }
                    }
                    user.albums.add(album);
                }
                for (Photo p : user.photos()) if (p.date.after(last)) last = p.date;
            }
        }
        newest = last;
    }

    List<User> users(String provider) {
        return users.getOrDefault(provider, Collections.emptyList());
    }

    /** The user with this folder name (any case) or id, or null. */
    User user(String provider, String nameOrId) {
        for (User u : users(provider)) {
            if (u.name.equalsIgnoreCase(nameOrId) || u.id.equals(nameOrId)) return u;
        }
        return null;
    }

    Album album(String provider, String id) {
        for (User u : users(provider)) {
            for (Album a : u.albums) if (a.id.equals(id)) return a;
        }
        return null;
    }

    Photo photo(String provider, String id) {
        for (User u : users(provider)) {
            for (Photo p : u.photos()) if (p.id.equals(id)) return p;
        }
        return null;
    }

    private static List<File> folders(File dir) {
        File[] found = dir.listFiles(File::isDirectory);
        List<File> list = found == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(found));
        Collections.sort(list);
        return list;
    }

    private static List<File> photos(File dir) {
        List<File> list = new ArrayList<>(Arrays.asList(dir.listFiles((d, n) -> n.endsWith(".jpg"))));
        Collections.sort(list);
        return list;
    }

    /** A decimal id derived from the text. */
    static String id(String text) {
        CRC32 crc = new CRC32();
        crc.update(text.getBytes(StandardCharsets.UTF_8));
        return String.valueOf(crc.getValue() + 1000000000L);
    }

    private static SimpleDateFormat exifDate() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }
}
