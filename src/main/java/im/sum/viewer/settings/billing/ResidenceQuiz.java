/*
 * Asks the user a yes/no residence question before card billing. Yes opens the CountryList screen.
 * No sends a card payment request through the current account's auth client, with zero amount and
 * card id, no VAT and no packet activation. On success, that request opens BankPage carrying the
 * URL the server returned. The back button falls through to the standard back handling.
 */
package im.sum.viewer.settings.billing;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import im.sum.apihandler.AbstractInvoker;
import im.sum.chat.BaseActivity;
import im.sum.data_types.api.billing.CardPayRequest;
import im.sum.data_types.api.billing.CardPayResponse;

public class ResidenceQuiz extends BaseActivity {

    Button mEuCitizenYes;
    Button mEuCitizenNo;
    ImageButton mBack;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_residence_qualification);

        mEuCitizenYes = (Button) findViewById(R.id.buttonYes);
        mEuCitizenNo = (Button) findViewById(R.id.buttonNo);
        mBack = (ImageButton) findViewById(R.id.back);


        mEuCitizenYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent goToCountryList = new Intent(ResidenceQuiz.this, CountryList.class);
                startActivity(goToCountryList);
            }
        });
        mEuCitizenNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCard();
            }
        });
        mBack.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        }));

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Builds and sends the request used when the user answers No. Every field and the callback are
     * set before execute, so the request goes out complete. Nothing changes on screen until
     * onSuccess runs.
     */
    private void addCard() {
        CardPayRequest cardPayRequest = new CardPayRequest();
        cardPayRequest.setAmount(0);
        cardPayRequest.setCardID(0);
        cardPayRequest.setVAT(null);
        cardPayRequest.setActivatePacket(false);
        cardPayRequest.setCallBack(new AbstractInvoker<CardPayResponse>() {
            @Override
            public void onSuccess(CardPayResponse response) {
                super.onSuccess(response);
                Intent intent = new Intent(ResidenceQuiz.this, BankPage.class);
                // The response URL travels under the extra key "URL", so the receiving screen has
                // to read that same key.
                intent.putExtra("URL", response.getUrl());
                startActivity(intent);
            }
        });
        cardPayRequest.execute(getCurrentAccount().getConnections().getAuthClient());
    }

}
