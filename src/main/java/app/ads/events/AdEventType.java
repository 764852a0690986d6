/*
 * Lists named ad and video playback event kinds; the constants carry no data or behavior.
 */
package app.ads.events;

public enum AdEventType {
	NO_ADS_SHOW,
	
	CREATE_VIEW,
	
    PRE_ROLL,
	
    MID_ROLL,
    
    POST_ROLL,
	
	ERROR,

    PREPARE,
	

	CLICK_LEARN_MORE,
	
	PLAY_AD,
	
	FINISH_AD,
	
	SKIP,
	
	SEEK_AD,
	
	CONTENT_PAUSE,
	
	CONTENT_RESUME, END_VIDEO
}
