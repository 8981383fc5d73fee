/*
 * Collects one side of a WebRTC call setup, a session description plus ICE candidates, into one
 * JSON object and streams each piece to one RxJava subscriber. Subscribing to getObservable only
 * stores the subscriber, and later putOfferAnswer and addCandidate calls push each piece through
 * observe. Completion comes once checker is ready, or from a 3000 ms timer started by a candidate
 * if it is not ready by then. Pieces added before anyone subscribes are stored but never emitted.
 */
package im.sum.data_types.api.sip;

import android.os.Handler;
import android.os.Looper;

import im.sum.p2p.webrtcengine.UtilsEngine;
import im.sum.p2p.webrtcengine.WebRTCCandidate;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

import rx.Observable;
import rx.Subscriber;

public class SipData implements Observable.OnSubscribe<JSONObject> {
	private Subscriber<? super JSONObject> subscriber;
	private final AtomicBoolean isCheckerStarted = new AtomicBoolean(false);
	private JSONObject sipData = new JSONObject();
	private SessionDescription.Type type;
	private final String number;
	/**
	 * A set, so repeated markers don't count towards isReady.
	 */
	private Set<String> checker = new HashSet<>();
		
	public SipData(String number) {
		this.number = number;
	}

	public void putOfferAnswer(SessionDescription origSdp) {
		try {
			// type must be set before the JSON overload runs, because isOffer picks the keys it
			// writes.
			type = origSdp.type;
			putOfferAnswer(UtilsEngine.toJsonWithoutEscaping(origSdp));
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	public void putOfferAnswer(JSONObject origSdp) {
		try {
			// An offer is stored with the number as callee, an answer with it as caller.
			sipData.put(isOffer() ? "offer" : "answer", origSdp);
			sipData.put(isOffer() ? "callee" : "caller", number);

			checker.add(SessionDescription.Type.OFFER.toString());
			observe(origSdp);
		} catch (JSONException e) {
			if (subscriber != null) {
				subscriber.onError(e);
			}
			throw new RuntimeException(e);
		}
	}
	
	private void observe(JSONObject origSdp) {
		if(subscriber != null) {
			subscriber.onNext(origSdp);
			if(isReady()) {
				subscriber.onCompleted();
			}
			subscriber.unsubscribe();
		}
	}

	public void addCandidate(IceCandidate iceCandidate) {
		try {
			addCandidate(UtilsEngine.toJson(iceCandidate));
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	public void addCandidate(JSONObject iceCandidate) {
		try {
			// accumulate stores the first candidate as a plain value and turns the key into a JSON
			// array from the second one on.
			sipData.accumulate(SipResponse.Struct.CANDIDATES, iceCandidate);
			checker.add(WebRTCCandidate.extractType(iceCandidate.toString()));
			startTimeChecker();
			observe(iceCandidate);
		} catch (JSONException e) {
			if (subscriber != null) {
				subscriber.onError(e);
			}
			
			throw new RuntimeException(e);
		}
	}

	private void startTimeChecker() {
		// getAndSet lets only one timer be pending; the flag clears when it fires, so a later
		// candidate opens a new 3000 ms window.
		if(!isCheckerStarted.getAndSet(true)) {
			final Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable() {
				public void run() {
					if(!isReady() && subscriber != null) {
						subscriber.onCompleted();
					}
					isCheckerStarted.set(false);
				}
			}, 3000);
		}
	}

	public boolean isReady() {
		// E.g. the OFFER marker plus three candidates whose extracted types all differ gives 4 and
		// is ready; three candidates of one type give 2.
		return checker.size() >= 4;
	}

	public Observable<JSONObject> getObservable() {
		return Observable.create(this);
	}

	public JSONObject asJSON() {
		return sipData;
	}

	public String toString() {
		return sipData.toString();
	}

	@Override
	public void call(Subscriber<? super JSONObject> subscriber) {
		this.subscriber = subscriber;
	}

	public boolean isOffer() {
		return type == SessionDescription.Type.OFFER;
	}
}
