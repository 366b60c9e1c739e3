package com.galtalor.framework.main.intents;

/**
 * A ClaystoneIntent with the details of a movie, show or video.
 */
public class ClaystoneMediaIntent extends ClaystoneIntent {

	private static final long serialVersionUID = 1L;

	public String mActor;
	public String mDirector;
	public String mProducer;
	public String mWriter;
	public String mReleased;
	public String mRated;
	public String mDescription;
	public String mRuntime;
	public String mRating;
	public String mVotes;
	public String mSeasons;
	public String mPoster;

	public ClaystoneMediaIntent() {
		super();
	}
}
