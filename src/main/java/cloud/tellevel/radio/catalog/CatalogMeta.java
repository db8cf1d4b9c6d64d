package cloud.tellevel.radio.catalog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Fixed genre and country filters offered by the catalog screen. */
public final class CatalogMeta {

    /** A genre chip; tagList is the Radio Browser tag filter, null for no filter. */
    public static final class Genre {
        public final String label;
        public final String tagList;

        Genre(String label, String tagList) {
            this.label = label;
            this.tagList = tagList;
        }
    }

    /** A country choice; code is ISO 3166-1 alpha-2. */
    public static final class Country {
        public final String code;
        public final String name;

        Country(String code, String name) {
            this.code = code;
            this.name = name;
        }
    }

    /** The first entry is the default and has no tag filter. */
    private static final List<Genre> GENRES = Collections.unmodifiableList(Arrays.asList(
            new Genre("Популярное", null),
            new Genre("Поп", "pop"),
            new Genre("Рок", "rock"),
            new Genre("Танцы", "dance"),
            new Genre("Электроника", "electronic"),
            new Genre("Джаз", "jazz"),
            new Genre("Классика", "classical"),
            new Genre("Лёгкая музыка", "easy listening"),
            new Genre("Шансон", "chanson"),
            new Genre("Новости", "news")
    ));

    /** The first entry is the default country. */
    private static final List<Country> COUNTRIES = Collections.unmodifiableList(Arrays.asList(
            new Country("RU", "Россия"),
            new Country("BY", "Беларусь"),
            new Country("UA", "Украина"),
            new Country("KZ", "Казахстан"),
            new Country("DE", "Германия"),
            new Country("US", "США"),
            new Country("GB", "Великобритания"),
            new Country("FR", "Франция")
    ));

    private CatalogMeta() {
    }

    public static List<Genre> genres() {
        return GENRES;
    }

    public static List<Country> countries() {
        return COUNTRIES;
    }

    /** Russian name for a known country code (any case), otherwise fallback as given. */
    public static String countryName(String code, String fallback) {
        if (code != null) {
            for (Country country : COUNTRIES) {
                if (country.code.equalsIgnoreCase(code)) {
                    return country.name;
                }
            }
        }
        return fallback;
    }
}
