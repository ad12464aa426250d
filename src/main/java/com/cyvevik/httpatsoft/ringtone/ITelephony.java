/*
 * Interface of three no-argument call-control methods, only endCall returning a value.
 */
package com.cyvevik.httpatsoft.ringtone;

public interface ITelephony {
	
	boolean endCall();
	
	void answerRingingCall();
	
	void silenceRinger();
}
