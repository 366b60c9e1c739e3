/*
 * Inherits all behavior from ShowPosterActivity under its own class name.
 */
package com.galtalor.apps.googleplay;

import com.galtalor.apps.entertainment.ShowPosterActivity;

public class ShowBookPosterActivity extends ShowPosterActivity
{
}
