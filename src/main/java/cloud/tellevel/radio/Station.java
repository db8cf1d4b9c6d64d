/*
 * Holds an immutable saved station whose identity is its url, so equals and hashCode ignore name,
 * favorite flag and catalog metadata. The with methods return changed copies instead of mutating
 * the object.
 */
package cloud.tellevel.radio;

import java.util.Objects;

public class Station {
    public final String name;
    public final String url;
    public final boolean favorite;
    public final String genre;
    public final String country;
    public final String favicon;
    public final String sourceId;

    public Station(String name, String url) {
        this(name, url, false);
    }

    public Station(String name, String url, boolean favorite) {
        this(name, url, favorite, "", "", "", "");
    }

    /** Catalog metadata fields default to "" when null. */
    public Station(String name, String url, boolean favorite,
                   String genre, String country, String favicon, String sourceId) {
        this.name = name;
        this.url = url;
        this.favorite = favorite;
        // null genre, country, favicon and sourceId become "", while name and url are stored as
        // given.
        this.genre = genre == null ? "" : genre;
        this.country = country == null ? "" : country;
        this.favicon = favicon == null ? "" : favicon;
        this.sourceId = sourceId == null ? "" : sourceId;
    }

    public Station withFavorite(boolean fav) {
        return new Station(name, url, fav, genre, country, favicon, sourceId);
    }

    public Station withName(String newName) {
        return new Station(newName, url, favorite, genre, country, favicon, sourceId);
    }

    public Station withCatalogMeta(String newGenre, String newCountry, String newFavicon, String newSourceId) {
        return new Station(name, url, favorite, newGenre, newCountry, newFavicon, newSourceId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Station)) return false;
        Station station = (Station) o;
        // Two stations with the same url are equal even if their names differ, so hash sets and
        // list lookups treat them as one.
        return Objects.equals(url, station.url);
    }

    @Override
    public int hashCode() {
        return Objects.hash(url);
    }
}
