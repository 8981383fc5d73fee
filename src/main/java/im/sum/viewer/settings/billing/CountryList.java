/*
 * Lets the user pick an EU country from a list and sends a zero-amount card payment request that
 * carries the chosen country's code as its VAT country. onCreate fills the list from one resource
 * array of names and keeps a matching array of codes. A tap maps the row position to a code and
 * calls addCard. When the request succeeds, its callback opens BankPage with the URL from the
 * response.
 */
package im.sum.viewer.settings.billing;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import im.sum.apihandler.AbstractInvoker;
import im.sum.chat.BaseActivity;
import im.sum.data_types.api.billing.CardPayRequest;
import im.sum.data_types.api.billing.CardPayResponse;

/**
 * EU country picker for the VAT of a card payment. A tap starts the payment with that country and
 * opens the returned bank page.
 */
public class CountryList extends BaseActivity {

    private String[] countryCodes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_list);
        // Codes are looked up by row position, so eu_country_codes must list the same countries in
        // the same order as eu_country_names; a shorter codes array would throw on the last rows.
        countryCodes = getResources().getStringArray(R.array.eu_country_codes);

        ListView listView = (ListView) findViewById(R.id.lv_countries);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.eu_country_names)));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                addCard(countryCodes[position]);
            }
        });
    }

    /**
     * Same request as ResidenceQuiz sends, with the VAT country set.
     */
    private void addCard(String countryCode) {
        CardPayRequest cardPayRequest = new CardPayRequest();
        cardPayRequest.setAmount(0);
        cardPayRequest.setCardID(0);
        cardPayRequest.setVAT(countryCode);
        cardPayRequest.setActivatePacket(false);
        cardPayRequest.setCallBack(new AbstractInvoker<CardPayResponse>() {
            @Override
            public void onSuccess(CardPayResponse response) {
                super.onSuccess(response);
                Intent intent = new Intent(CountryList.this, BankPage.class);
                // The page address travels under the extra key "URL", which the receiving screen
                // has to read under the same name.
                intent.putExtra("URL", response.getUrl());
                startActivity(intent);
            }
        });
        cardPayRequest.execute(getCurrentAccount().getConnections().getAuthClient());
    }

    public void onBack(View view) {
        finish();
    }
}
