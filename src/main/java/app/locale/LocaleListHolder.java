/*
 * Holds one LocaleList and passes equals, hashCode and toString straight through to it.
 */
package app.locale;

import android.os.LocaleList;

/** Holds a {@link LocaleList} and delegates equals/hashCode/toString to it. */
public final class LocaleListHolder {
    public final LocaleList list;

    public LocaleListHolder(LocaleList list) {
        this.list = list;
    }

    @Override
    public final boolean equals(Object o) {
        // The argument is cast to LocaleListHolder with no instanceof check before the lists are
        // compared.
        return this.list.equals(((LocaleListHolder) o).list);
    }

    @Override
    public final int hashCode() {
        return this.list.hashCode();
    }

    @Override
    public final String toString() {
        return this.list.toString();
    }
}
