package cloud.tellevel.radio.catalog;

import cloud.tellevel.radio.Station;

/** One station entry from the Radio Browser catalog. */
public class RadioStation {
    public final String name;
    public final String url;
    /** Comma separated, as the catalog sends them. */
    public final String tags;
    public final String countryCode;
    public final String country;
    public final String favicon;
    public final String uuid;
    public final int bitrate;
    /** Never null; "" when unknown. */
    public final String codec;

    public RadioStation(String name, String url, String tags, String countryCode, String country,
                        String favicon, String uuid, int bitrate, String codec) {
        this.name = name;
        this.url = url;
        this.tags = tags;
        this.countryCode = countryCode;
        this.country = country;
        this.favicon = favicon;
        this.uuid = uuid;
        this.bitrate = bitrate;
        this.codec = codec == null ? "" : codec;
    }

    /** A saved, non-favorite station with the given display genre and country. */
    public Station toStation(String genre, String country) {
        return new Station(name, url, false, genre, country, favicon, uuid);
    }
}
