/*
 * Reads a voice-mail event whose "data" object holds id, from, to, size, heard, duration and
 * calldate into a VoiceMessage, adds it as a call item to this account's calls controller, and
 * broadcasts an intent so the calls screen updates; unheard mail also raises the mail counter.
 */
package im.sum.controllers;

import android.content.Intent;
import android.util.Log;

import im.sum.chat.Utils;
import im.sum.data_types.VoiceMessage;
import im.sum.store.Account;
import im.sum.store.SUMApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class IncomingVoiceMessageHandler extends IncomingHandler {
    private static final String TAG = IncomingVoiceMessageHandler.class.getSimpleName();
    protected Account account;

    public IncomingVoiceMessageHandler(Account account) {
        this.account = account;
    }

    @Override
    public void handle(String input) {
        Log.d("VoiceMail", "to handle: " + input);

        VoiceMessage currVoiceMessage = new VoiceMessage();

        try {
            // A missing key or a wrong type throws JSONException, which skips every step below, so
            // no partial item is added.
            JSONObject currentMsgObj = new JSONObject(input).getJSONObject("data");
            int id;
            String voiceMessageId = currentMsgObj.getString("id");
            Log.d("VoiceMail", "ID_inp: " + voiceMessageId.toString());
            // The id arrives as a string; a non-numeric value throws NumberFormatException, which
            // this catch does not handle.
            id = Integer.parseInt(voiceMessageId);

            currVoiceMessage.setId(id);
            Log.d("VoiceMail", "ID: " + currVoiceMessage.getId());
            currVoiceMessage.setFrom(currentMsgObj.getString("from"));
            Log.d("VoiceMail", "from: " + currVoiceMessage.getFrom());
            currVoiceMessage.setTo(currentMsgObj.getString("to"));
            Log.d("VoiceMail", "to: " + currVoiceMessage.getTo());

            currVoiceMessage.setSize(currentMsgObj.getInt("size"));
            Log.d("VoiceMail", "size: " + currVoiceMessage.getSize());
            currVoiceMessage.setHeard(currentMsgObj.getInt("heard"));
            Log.d("VoiceMail", "heard: " + currVoiceMessage.getHeard());
            currVoiceMessage.setDuration(currentMsgObj.getInt("duration"));
            Log.d("VoiceMail", "duration: " + currVoiceMessage.getDuration());
            currVoiceMessage.setCallDate(currentMsgObj.getInt("calldate"));
            Log.d("VoiceMail", "calldate: " + Utils.convertDate(currVoiceMessage.getCallDate()));
            // Any heard value other than 1 counts as unheard; the counter raised is the
            // application's current account's, while the item below goes to this handler's
            // account.
            if (currVoiceMessage.getHeard() != 1) {
                //incrementMailCounter
                Log.d("CallsTaf", "item founded");
                SUMApplication.app().getCurrentAccount().getCallsController().incrementMailCount();
            }

            currVoiceMessage.setDateConverted(Utils.convertDate(currVoiceMessage.getCallDate()).toString());
            account.getCallsController().addItemCall(currVoiceMessage.getCallItem());
            SUMApplication.app().sendBroadcast(new Intent("im.sum.chat.MainActivity.UpdateCalls"));
        } catch (
                JSONException e)

        {
            e.printStackTrace();
        }
    }
}
