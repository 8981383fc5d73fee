/*
 * Reads the billing data reply: success from "status", balance and number from the nested
 * "billingData" object, and the server comment. Missing keys give defaults instead of errors:
 * false, 0, or null.
 */
package im.sum.data_types.api.billing;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

public class GetBillingDataResponse extends AbstractJMessage {
    private final String ACTION_VALUE = "Security";
    private final String SUBACTION_VALUE = "GetBillingData";

    private final String SUCCESS = "Success";
    private final String ERROR = "Error";
    private final String DUPLICATE_RECEIPT = "DuplicateReceipt";

    public GetBillingDataResponse() {
        super();
        try {
            jmessage.put("action", ACTION_VALUE);
            jmessage.put("subaction", SUBACTION_VALUE);

        } catch (JSONException exc) {
        }
    }

    public GetBillingDataResponse(String jmessage) {
        super(jmessage);
    }

    @Override
    public boolean isSuccess() {
        boolean success = false;
        try {
            success = jmessage.getString("status").equals(SUCCESS);

        } catch (JSONException exc) {
        }

        return success;
    }

    public double getBalance() {
        // "allowed_balance" arrives as a string and is parsed, so "12.50" gives 12.5. If the key
        // or the object is missing, the balance stays 0.
        double balance = 0f;
        try {
            balance = Double.valueOf(jmessage.getJSONObject("billingData").getString("allowed_balance"));
        } catch (JSONException exc) {

        }

        return balance;
    }

    public String getNumber() {
        try{
            String inum = jmessage.getJSONObject("billingData").getString("inum");

            // The literal text "null" is treated the same as a missing number.
            if(inum.equals("null")){
                return null;
            }else{
                return inum;
            }

        } catch (JSONException exc) {

        }

        return null;

    }

    /**
     * True only when the comment is exactly "DuplicateReceipt". Putting the constant first also
     * makes a null comment give false.
     */
    public boolean isDuplicateReceipt() {
        return DUPLICATE_RECEIPT.equals(getComment());
    }

    public String getComment() {
        String comment = null;
        try {
            comment = jmessage.getString("comment");

        } catch (JSONException exc) {
        }

        return comment;
    }

    @Override
    public String getID() {
        String id = null;
        try {
            id = jmessage.getString("id");

        } catch (JSONException exc) {
        }

        return id;
    }

    @Override
    public AbstractJMessage parseResponse(String json) {
        return new GetBillingDataResponse(json);
    }
}
