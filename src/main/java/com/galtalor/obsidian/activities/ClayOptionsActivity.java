/*
 * Base activity that adds the shared options menu. Its settings item opens the system Settings
 * screen in a new task, and any other item falls through to Activity's default handling.
 */
package com.galtalor.obsidian.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.galtalor.R;

public class ClayOptionsActivity extends Activity
{    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.clay_options_activity_menu, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        
        switch (item.getItemId())
        {
            case R.id.options_menu_settings:
                Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                // NEW_TASK starts Settings in its own task, and RESET_TASK_IF_NEEDED brings that
                // task to its root state.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                startActivity(intent);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        
        return result;
    }
}
