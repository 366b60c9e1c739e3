package com.galtalor;

import android.app.Application;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * Starts ACRA, whose ErrorReporter the code hands its errors to (obsidian Util.reportToAcra, framework Stabilizer).
 * No report form is known, so reports stay on the device.
 */
@ReportsCrashes(formKey = "")
public class ClaystoneApplication extends Application
{
	@Override
	public void onCreate()
	{
		ACRA.init(this);
		super.onCreate();
	}
}
