package im.sum.store.synchronization;

import android.content.Context;

import java.util.Locale;

/**
 * Finds the flag picture of a country by name: "United Kingdom" is looked up as drawable
 * "flag_united_kingdom". Gives 0 (no picture) when the app has no such drawable.
 */
public class CountryCode {

    private final Context context;

    public CountryCode(Context context) {
        this.context = context;
    }

    public int getResource(String country) {
        if (country == null) {
            return 0;
        }
        String name = "flag_" + country.trim().toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "_");
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
