/*
 * Broadcast receiver that turns phone-state broadcasts into call events. onReceive ignores
 * new-outgoing-call broadcasts and maps the state extra to a TelephonyManager constant. It stores
 * the state name, plus the number when ringing, in default SharedPreferences, then hands the
 * constant to onCallStateChanged. onCallStateChanged compares it with lastState, opens the preview
 * activity when ringing, and calls one of the empty hook methods. The fields savedNumber,
 * callStartTime, isIncoming and lastState carry call context between invocations on the same
 * instance.
 */
package com.cyvevik.httpatsoft.ringtone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.util.Date;

public class IncomingCallReceiver extends BroadcastReceiver {
	TelephonyManager telephonyManager;
	int state;
	String phone_state;
	String phone_number;
	String incomingNumber;
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Every other action is treated as a phone-state change that carries the state and
		// incoming_number extras.
		if (!intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
			String stateExtra = intent.getExtras().getString("state");
			String number = intent.getExtras().getString("incoming_number");
			// A state extra that matches none of the three below stays idle.
			state=TelephonyManager.CALL_STATE_IDLE;
			// commit() writes synchronously, so the stored phone_state is saved before
			// onCallStateChanged runs.
			if(stateExtra.equals(TelephonyManager.EXTRA_STATE_IDLE)){
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = sharedPrefs.edit();
				phone_state="Idle";
				editor.putString("phone_state", phone_state);
				editor.commit();
				state=TelephonyManager.CALL_STATE_IDLE;
			}
			else if(stateExtra.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)){
				
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = sharedPrefs.edit();
				phone_state="Offhook";
				editor.putString("phone_state", phone_state);
				editor.commit();
				state=TelephonyManager.CALL_STATE_OFFHOOK;
			}
			else if(stateExtra.equals(TelephonyManager.EXTRA_STATE_RINGING)){
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = sharedPrefs.edit();
				phone_state="Ringing";
			    // String.valueOf below turns a null number into the text "null" rather than
			    // removing the key.
			    incomingNumber = intent.getStringExtra("incoming_number");
				phone_number=incomingNumber;
				editor.putString("phone_number", String.valueOf(phone_number));
				editor.putString("phone_state", phone_state);
				editor.commit();
				
				state=TelephonyManager.CALL_STATE_RINGING;
				
			}
			// Receives the mapped constant, not the raw extra, so an unrecognised state reaches
			// the state machine as CALL_STATE_IDLE.
			onCallStateChanged(context, state, number);

		}
	}
	
	//Derived classes should override these to respond to specific events of interest
    protected void onIncomingCallStarted(Context ctx, String number, Date start){}
    protected void onOutgoingCallStarted(Context ctx, String number, Date start){}
    protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end){}
    protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end){}
    protected void onMissedCall(Context ctx, String number, Date start){}
	
	/**
	 * Keeps the hooks in step with call transitions, for example RINGING then IDLE calls
	 * onMissedCall, while RINGING, OFFHOOK, IDLE skips the pickup and ends in onIncomingCallEnded
	 * because isIncoming is still true. Each change calls at most one hook, and a
	 * ringing-to-offhook pickup calls none.
	 */
	public void onCallStateChanged(Context context, int state, String number)
    {
        // Because lastState starts idle, a first idle broadcast also stops here with no hook
        // called.
        if(lastState == state){
            //No change, debounce extras
            return;
        }

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPrefs.edit();

        switch (state)
        {
            case TelephonyManager.CALL_STATE_RINGING:
            	// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver's
            	// non-activity context; NEW_DOCUMENT opens it as its own task.
            	Intent i = new Intent(context, preview.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
				context.startActivity(i);
                isIncoming = true;
                callStartTime = new Date();
                // The number is saved only on ringing, so the outgoing hooks get the last ringing
                // number, or null if none has rung.
                savedNumber = number;
                onIncomingCallStarted(context, number, callStartTime);
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
                //Transition of ringing->offhook are pickups of incoming calls.  Nothing done on them
                if(lastState != TelephonyManager.CALL_STATE_RINGING){
                    isIncoming = false;
                    callStartTime = new Date();
                    onOutgoingCallStarted(context, savedNumber, callStartTime);
                }
                break;
            // The branch depends on lastState and isIncoming: idle straight after ringing is a
            // miss, otherwise the call ends as incoming or outgoing.
            case TelephonyManager.CALL_STATE_IDLE:
                //Went to idle-  this is the end of a call.  What type depends on previous state(s)
                if(lastState == TelephonyManager.CALL_STATE_RINGING){
                    //Ring but no pickup-  a miss
                    onMissedCall(context, savedNumber, callStartTime);
                }
				else if(isIncoming){
					onIncomingCallEnded(context, savedNumber, callStartTime, new Date());
				}
				else{
					onOutgoingCallEnded(context, savedNumber, callStartTime, new Date());
				}
				break;
		}
		// Updated only after the switch, so every branch above compares against the previous
		// state.
		lastState = state;
	}
	/**
	 * Call context shared between onCallStateChanged invocations; lastState begins idle, so the
	 * first ringing or offhook broadcast counts as a change.
	 */
	String savedNumber;
	Date callStartTime;
	boolean isIncoming;
	int lastState = TelephonyManager.CALL_STATE_IDLE;

}
