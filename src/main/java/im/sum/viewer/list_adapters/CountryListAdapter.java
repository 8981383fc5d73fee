/*
 * Builds one list row per Country, showing the country's name and its flag image. getView reads
 * from the adapter's own reference to the same list it passes to ArrayAdapter, so both see
 * identical contents.
 */
package im.sum.viewer.list_adapters;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.yalantis.ucrop.R;

import im.sum.data_types.Country;

import java.util.List;

public class CountryListAdapter extends ArrayAdapter<Country> {

    private final Activity context;
    private final List<Country> countryList;
    private final String[] countryNames = new String[28];

    public CountryListAdapter(Activity context, List<Country> countryList) {
        super(context, R.layout.dialog_country_list_item, countryList);
        this.context = context;
        this.countryList = countryList;

        Log.d("CountryTest", "countryList: " + countryList.size());

    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Log.d("CountryTest", "countryList: " + countryList.get(position).getCountryName());

        LayoutInflater inflater = context.getLayoutInflater();
        // The recycled view argument is never reused, so every call inflates a fresh row from the
        // item layout.
        View rowView = inflater.inflate(R.layout.dialog_country_list_item, null, true);
        TextView txtTitle = (TextView) rowView.findViewById(R.id.country_name);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.country_flag);

        txtTitle.setText(countryList.get(position).getCountryName());

        // getCountryFlag is used as a drawable resource id.
        imageView.setImageResource(countryList.get(position).getCountryFlag());
        return rowView;
    }
}
