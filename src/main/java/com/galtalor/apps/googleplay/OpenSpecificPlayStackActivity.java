/*
 * Behaves exactly like LoadRootActivity, under a separate activity class name.
 */
package com.galtalor.apps.googleplay;

public class OpenSpecificPlayStackActivity extends LoadRootActivity
{

}
