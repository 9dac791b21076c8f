/*
 * Wraps a list of locales built from a comma-separated string of language tags, with equality,
 * hashing and text taken from that list.
 */
package app.locale;

import android.os.LocaleList;

import java.util.Locale;

/**
 * Value wrapper around a {@link LocaleListHolder}, built from comma-separated language tags.
 */
public final class AppLocales {
    /**
     * Shared instance returned for null or empty input, so these inputs all compare equal.
     */
    public static final AppLocales EMPTY = new AppLocales(new LocaleListHolder(new LocaleList(new Locale[]{})));
    public final LocaleListHolder localeList;

    public AppLocales(LocaleListHolder localeList) {
        this.localeList = localeList;
    }

    public static AppLocales forTags(String languageTags) {
        if (languageTags != null && !languageTags.isEmpty()) {
            // The limit of -1 keeps trailing empty pieces, so "en,fr," yields three tags.
            String[] tags = languageTags.split(",", -1);
            Locale[] locales = new Locale[tags.length];
            for (int i = 0; i < locales.length; i++) {
                locales[i] = Locale.forLanguageTag(tags[i]);
            }
            return new AppLocales(new LocaleListHolder(new LocaleList(locales)));
        }
        return EMPTY;
    }

    @Override
    public final boolean equals(Object o) {
        // Equality is delegated to the holder, which compares the two wrapped LocaleLists.
        return o instanceof AppLocales && this.localeList.equals(((AppLocales) o).localeList);
    }

    @Override
    public final int hashCode() {
        // Hashes the same list that equality compares, which keeps hashCode consistent with
        // equals.
        return this.localeList.list.hashCode();
    }

    @Override
    public final String toString() {
        return this.localeList.list.toString();
    }
}
