/*
 * Turns a call-history reply into one sorted list of CallItem objects for one account.
 * getCallsList reads two sections: "data", a map of in-app call events that Gson turns into
 * CallData, and "dataSIP.list", an array of SIP call records turned into CallOutData. In-app start
 * and missed events each become an item through getCallItem, and each end event fills in the end
 * time and duration of the latest start item. The account comes from the login handed over by
 * CallsHistoryRequest, and both sections feed the same list, which is sorted at the end.
 */
package im.sum.data_types.api.calls;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import im.sum.chat.Utils;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.p2p.CallItem;
import im.sum.p2p.CallType;
import im.sum.p2p.engine.ChannelType;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.store.SumContract;
import im.sum.store.synchronization.SyncUtils;
import im.sum.utils.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.joda.time.Period;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallsHistoryResponse extends AbstractJMessage {
    private final Gson gson;
    private final String currentLogin;
    private final SimpleDateFormat parseDateFormat;

    public CallsHistoryResponse(String jmessage, String currentAccount) {
        super(jmessage);
        currentLogin = currentAccount;
        gson = new Gson();
        // Expects a date and a 24-hour time separated by a space, in the text that
        // Utils.setCurrentTimeZone returns, for both start and end events.
        parseDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    @Override
    public String getID() {
        String id = null;
        try {
            id = jmessage.getString("id");
        } catch (JSONException e) {
        }
        return id;
    }

    /**
     * Builds a new list on every call. Any exception from JSON, Gson or date parsing stops the
     * work and is only logged, so the caller gets the items gathered so far, unsorted, instead of
     * an error. An empty "data" object still lets the SIP section run.
     */
    public List<CallItem> getCallsList() {
        Account account = SUMApplication.app().getAccountManager().getAccount(currentLogin);
        List<CallItem> callItemList = new ArrayList<>(30);
        try {
            JSONObject jData = jmessage.getJSONObject("data");
            // Keys sort by digit count, then as strings, so "9" comes before "10". Each END is matched to
            // the latest START in this order, so the order decides which call gets the end time.
            ArrayList<String> idsList = Lists.newArrayList(jData.keys());
            Collections.sort(idsList, new Comparator<String>() {
                @Override
                public int compare(String a, String b) {
                    return a.length() != b.length() ? a.length() - b.length() : a.compareTo(b);
                }
            });
            // Holds the latest start item across loop passes. Missed events do not replace it, so
            // an end event that follows a missed event still closes the earlier start, and an end
            // event seen before any start is ignored.
            CallItem callItem = null;
            for (String id : idsList) {
                // Each value is a JSON string parsed into CallData. A type string that matches no
                // CallDataType name comes out null and matches none of the branches below, so that
                // event is skipped.
                CallData callData = gson.fromJson(jData.getString(id), CallData.class);
                if (callData.getType() == CallDataType.VIDEOCALLSTART || callData.getType() == CallDataType.AUDIOCALLSTART) {
                    callItem = getCallItem(account, callData);
                    callItemList.add(callItem);
                }
                if (callData.getType() == CallDataType.VIDEOCALLMISSED || callData.getType() == CallDataType.AUDIOCALLMISSED) {
                    callItemList.add(getCallItem(account, callData));
                }

                // If two end events follow one start, the later one overwrites the end time and
                // duration. Example: a start at 10:00:00 and an end at 10:05:30 give a period of
                // five minutes and thirty seconds, which CALL_PERIOD_FORMATTER prints.
                if ((callData.getType() == CallDataType.AUDIOCALLEND || callData.getType() == CallDataType.VIDEOCALLEND) && callItem !=null) {
                    Date start = callItem.getStart();
                    Date end = parseDateFormat.parse(Utils.setCurrentTimeZone(callData.getDatetime()));
                    // The period runs from the start's milliseconds to the end's, so an end
                    // earlier than its start gives a negative period.
                    Period period = new Period(start.getTime(), end.getTime());
                    callItem.setEnd(end);
                    callItem.setCallTime(Utils.CALL_PERIOD_FORMATTER.print(period));
                }
            }

            // A missing "dataSIP" or "list" key throws here, which skips all SIP records and the
            // final sort.
            JSONObject sipData = jmessage.getJSONObject("dataSIP");
            JSONArray sipArray = sipData.getJSONArray("list");
            CallItem item = null;
            // Caches contact-book names per opponent number so that a number repeated in the list
            // is looked up only once. Lookups happen only when SumContract.isAccessContacts()
            // allows them.
            HashMap<String, String> cachedNames = new HashMap<>();
            for (int i = 0; i < sipArray.length(); i++) {
                CallOutData callOutData = gson.fromJson(sipArray.getString(i), CallOutData.class);
                item = callOutData.getCallItem();
                // The opponent here already carries the "+" prefix that CallOutData adds, so the
                // account is searched with that form of the number.
                item.setContact(account.getContact(item.getOpponent()));

                String cachedName = cachedNames.get(item.getOpponent());
                if (cachedName != null) {
                    item.setDisplayName(cachedName);
                } else if (SumContract.isAccessContacts()) {
                    String displayName = SyncUtils.getContactDisplayNameByNumber(item.getOpponent());
                    cachedNames.put(item.getOpponent(), displayName);
                    item.setDisplayName(displayName);
                }
                callItemList.add(item);
            }
            // Sorts in-app and SIP items together by CallItem's own ordering.
            Collections.sort(callItemList);
        } catch (Exception e) {
            Log.d("dateparser", "ex: " +Utils.fullStackTrace(e));
        }


        return callItemList;
    }

    /**
     * Direction and opponent come from the logins. Example: with account login "u1", sender "u2"
     * and receiver "u1", the call is incoming and the opponent is "u2". If the event carries a
     * message with a direction, incoming instead means that direction equals the login, and the
     * opponent is always the receiver. A ParseException from the datetime propagates and stops
     * getCallsList.
     */
    private CallItem getCallItem(Account account, CallData callData) throws ParseException {
        boolean isIncoming = callData.getReciever().equals(account.getLogin());
        String sender;
        if (isIncoming) {
            sender = callData.getSender();
        } else {
            sender = callData.getReciever();
        }

        if (callData.getMessage() != null && callData.getMessage().getDirection() != null) {
            Log.d("dateparser", " mess: " +callData);
            isIncoming = callData.getMessage().direction.equals(account.getLogin());
            sender = callData.getReciever();

        }


        CallItem callItem = new CallItem(isIncoming);
        callItem.setId(callData.getId());
        callItem.setOpponent(sender);
        callItem.setState(true);
        Date startDate = parseDateFormat.parse(Utils.setCurrentTimeZone(callData.getDatetime()));
        callItem.setStart(startDate);
        ChannelType channelType = getChannelType(callData);
        if (channelType == ChannelType.AUDIO_CALL)
            callItem.setType(CallType.AUDIO);
        if (channelType == ChannelType.VIDEO_CALL)
            callItem.setType(CallType.VIDEO);
        callItem.setChannelType(channelType);
        callItem.setContact(account.getContact(sender));
        return callItem;
    }

    /**
     * Only VIDEOCALLSTART and VIDEOCALLMISSED give VIDEO_CALL. Every other value, including
     * VIDEOCALLEND and null, gives AUDIO_CALL. Callers pass only start and missed events.
     */
    private ChannelType getChannelType(CallData callData) {
        return callData.getType() == CallDataType.VIDEOCALLSTART || callData.getType() == CallDataType.VIDEOCALLMISSED ? ChannelType.VIDEO_CALL : ChannelType.AUDIO_CALL;
    }

    @Override
    public AbstractJMessage parseResponse(String response) {
        return new CallsHistoryResponse(response, currentLogin);
    }


    public static class CallData {
        @Expose
        private String datetime;
        @Expose
        private String encrypted;
        @Expose
        private String hidden;
        @Expose
        private int id;
        @Expose
        private Message message;
        @Expose
        private String reciever;
        @Expose
        private String sender;
        @Expose
        private CallDataType type;

        public Message getMessage() {
            return message;
        }

        public String getDatetime() {
            return datetime;
        }

        public CallDataType getType() {
            return type;
        }

        public String getSender() {
            return sender;
        }

        public String getReciever() {
            return reciever;
        }

        public int getId() {
            return id;
        }

        @Override
        public String toString() {
            return "CallData{" +
                    "encrypted='" + encrypted + '\'' +
                    ", datetime='" + datetime + '\'' +
                    ", type=" + type +
                    ", sender='" + sender + '\'' +
                    ", reciever='" + reciever + '\'' +
                    ", message=" + message +
                    ", hidden='" + hidden + '\'' +
                    ", id='" + id + '\'' +
                    '}';
        }
    }

    /**
     * Nested object inside an event. Only direction is read, and it is compared against the
     * account login in getCallItem.
     */
    public static class Message {
        @Expose
        private String direction;

        public String getDirection() {
            return direction;
        }

        @Override
        public String toString() {
            return "Message{" +
                    "direction='" + direction + '\'' +
                    '}';
        }
    }

    /**
     * SerializedName maps the lowercase type strings in the JSON to these constants.
     */
    public enum CallDataType {
        @SerializedName("audiocallmissed")
        AUDIOCALLMISSED,
        @SerializedName("audiocallstart")
        AUDIOCALLSTART,
        @SerializedName("audiocallend")
        AUDIOCALLEND,
        @SerializedName("videocallmissed")
        VIDEOCALLMISSED,
        @SerializedName("videocallend")
        VIDEOCALLEND,
        @SerializedName("videocallstart")
        VIDEOCALLSTART
    }

    /**
     * One record from "dataSIP.list". Only direction, from, to and callstart are used to build the
     * item; the other fields appear only in toString.
     */
    public class CallOutData{
        @Expose
        @SerializedName("balance")
        private String balance;
        @Expose
        @SerializedName("billed")
        private String billed;
        @Expose
        @SerializedName("callstart")
        private long callstart;
        @Expose
        @SerializedName("currency")
        private String currency;
        @Expose
        @SerializedName("destination")
        private String destination;
        @Expose
        @SerializedName("direction")
        private String direction;
        @Expose
        @SerializedName("duration")
        private long duration;
        @Expose
        @SerializedName("from")
        private String from;
        @Expose
        @SerializedName("reason")
        private String reason;
        @Expose
        @SerializedName("to")
        private String to;

        /**
         * Only the exact value "out" marks an outgoing call, and any other direction counts as
         * incoming. Example: direction "out" with to "123" gives an outgoing item whose opponent
         * is "+123". The type is always SUM_OUT and the channel is always audio.
         */
        public CallItem getCallItem(){
            CallItem callItem = new CallItem(!direction.equals("out"));
            callItem.setState(true);
            callItem.setOpponent(direction.equals("out")?"+"+to:"+"+from);
            // callstart is multiplied by 1000 as a long, because Date takes milliseconds and the
            // field holds seconds.
            Date startDate = new Date (callstart * 1000);
            callItem.setStart(startDate);
            callItem.setType(CallType.SUM_OUT);
            callItem.setChannelType(ChannelType.AUDIO_CALL);
            return callItem;
        }

        @Override
        public String toString() {
            return "CallOutData{" +
                    "billed='" + billed + '\'' +
                    ", callstart=" + callstart +
                    ", from='" + from + '\'' +
                    ", to='" + to + '\'' +
                    ", destination='" + destination + '\'' +
                    ", reason='" + reason + '\'' +
                    ", duration=" + duration +
                    ", balance='" + balance + '\'' +
                    ", currency='" + currency + '\'' +
                    ", direction='" + direction + '\'' +
                    '}';
        }
    }
}
