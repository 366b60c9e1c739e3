/*
 * Builds and shows modal confirmation, choice and text-entry dialogs for a file browser activity,
 * and hands each confirmed action back to that activity. createDialog takes a dialog type and an
 * untyped payload, casts the payload, and sends it to one builder method per type. The builders
 * share one tracked dialog and one text field, and destroyDialog releases both. The three choice
 * dialogs store their pick in the default shared preferences under keys owned by the activity. The
 * other dialogs call the activity's matching file operation and send any error to the Stabilizer
 * singleton.
 */
package com.galtalor.framework.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.galtalor.R;
import com.galtalor.apps.filesystem.ShowFileSystemActivity;
import com.galtalor.framework.util.Stabilizer;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

/**
 * Shows one dialog at a time for a ShowFileSystemActivity; it does not touch files itself and
 * leaves all file work to the activity.
 */
public class FileSystemDialog
{
    /**
     * Owning activity; it serves as the dialog context and supplies the preference keys, the
     * option arrays and every file operation. It is never null after construction.
     */
    private ShowFileSystemActivity mInstance                   = null;
    /**
     * Type passed to the most recent createDialog call; it is only stored and switched on there.
     */
    private ShowFileSystemActivity.DialogTypes                   mType                       = null;
    /**
     * Most recently created dialog; each builder method replaces it, and destroyDialog dismisses
     * and clears it.
     */
    private AlertDialog                                        mDialog                     = null;
    /**
     * Single-line input used by the create and rename dialogs; their click and focus listeners
     * read it after the dialog has been built.
     */
    private EditText                                           mEditText                   = null;

    /**
     * Default preferences of the activity; the sorting, showing and viewing choices are read from
     * it and written back to it.
     */
    private final SharedPreferences                            mSharedPreferences;

    /**
     * Fails at once on a null activity, because every later call needs it as context and as the
     * action target.
     */
    public FileSystemDialog (ShowFileSystemActivity instance)
    {
        super();
        if (instance==null) {throw new NullPointerException("FileSystemDialog constructor :: You must provide a non-null instance");}
        mInstance = instance;
        // Preferences are fetched once here, so the three choice dialogs share this single
        // instance.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mInstance);
    }


    /**
     * Payload contract: copy and move types need a File[] whose index 0 is the source and index 1
     * the destination; delete and rename types need a single File; the plural types need a File[];
     * the three choice types and createDirectory ignore data. A wrong payload type throws
     * ClassCastException here, and a null type throws NullPointerException when the enum switch
     * runs.
     */
    public void createDialog (final ShowFileSystemActivity.DialogTypes type, final Object data)
    {
        mType = type;
        switch (mType)
        {
            case sorting :
                sorting();
                break;
            case showing :
                showing();
                break;
            case viewing :
                viewing();
                break;
            case createDirectory :
                createDirectory();
                break;
            case copyDirectory :
                // For example data = {new File("/a/x"), new File("/b/x")} copies /a/x onto /b/x;
                // an array with fewer than two entries throws ArrayIndexOutOfBoundsException.
                copyDirectory(((File[]) data)[0], ((File[]) data)[1]);
                break;
            case moveDirectory :
                moveDirectory(((File[]) data)[0], ((File[]) data)[1]);
                break;
            case deleteDirectory :
                deleteDirectory((File) data);
                break;
            case renameDirectory :
                renameDirectory((File) data);
                break;
            case copyFile :
                copyFile(((File[]) data)[0], ((File[]) data)[1]);
                break;
            case moveFile :
                moveFile(((File[]) data)[0], ((File[]) data)[1]);
                break;
            case deleteFile :
                deleteFile((File) data);
                break;
            case renameFile :
                renameFile((File) data);
                break;
            case copyFiles :
                copyFiles((File[]) data);
                break;
            case deleteFiles :
                deleteFiles((File[]) data);
                break;
            case moveFiles :
                moveFiles((File[]) data);
                break;
        }
    }


    /**
     * Closes the tracked dialog and drops both view references; a second call does nothing because
     * both fields are checked for null first.
     */
    public void destroyDialog()
    {
        if (mDialog!=null)
        {
            mDialog.dismiss();
            mDialog = null;
        }

        if (mEditText!=null)
            mEditText = null;
    }


    /**
     * Single-choice dialog that preselects the stored sorting option and saves whichever option is
     * tapped.
     */
    private void sorting ()
    {
        // Index 2 is both the preselected row and the fallback value, so sortingKeyValues needs at
        // least three entries.
        int                                        sortingPosition             = 2;

        // Reads the stored option, or the third entry when nothing has been saved yet.
        final String                               value                       = mSharedPreferences.getString(mInstance.sortingKey, mInstance.sortingKeyValues[2]);

        // Turns the stored string back into a row index. For an array {"p","q","r"} and a stored
        // "q" the loop stops at i = 1; a stored string that is no longer in the array leaves the
        // default row 2 selected.
        for(int i=0 ; i<mInstance.sortingKeyValues.length ; i++)
        {
            if (TextUtils.equals(mInstance.sortingKeyValues[i], value))
            {
                sortingPosition = i;
                break;
            }
        }

        final AlertDialog.Builder                  builder = new AlertDialog.Builder(mInstance);

        builder.setTitle(mInstance.getResources().getString(R.string.filesystem_contextmenu_sorting));

        // The stored value is the option text itself, not its index, so reordering the array does
        // not change which option was saved.
        builder.setSingleChoiceItems(mInstance.sortingKeyValues, sortingPosition, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick (DialogInterface dialog, int whichButton)
            {
                try
                {
                    final SharedPreferences.Editor editor = mSharedPreferences.edit();
                    editor.putString(mInstance.sortingKey, mInstance.sortingKeyValues[whichButton]);
                    // commit() writes synchronously, so the new value is already in the
                    // preferences when destroyDialog runs.
                    editor.commit();
                }
                catch (OutOfMemoryError oe)
                {
                    // OutOfMemoryError is caught before Throwable, so memory errors go to their
                    // own handler and do not reach the generic fatal handler.
                    Stabilizer.getInstance().memoryError(oe, mInstance);
                }
                catch (Throwable e)
                {
                    Stabilizer.getInstance().fatalException(e, mInstance, R.string.base_activity_fatal_exception);
                }
                // Runs after success and after either error, so tapping an option always closes
                // the dialog.
                destroyDialog();
            }
        });

        builder.setNegativeButton(mInstance.getResources().getString(R.string.filesystemdialog_button_cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick (DialogInterface dialog, int which)
            {
                destroyDialog();
            }
        });

        // create() is followed straight by show(); mDialog holds the live dialog until
        // destroyDialog clears it.
        mDialog = builder.create();
        mDialog.show();
    }


    /**
     * Same flow as sorting, but for the showing option, with index 3 as both the default row and
     * the fallback value.
     */
    private void showing ()
    {
        // Index 3 is used here, so showingKeyValues needs at least four entries or the fallback
        // read below throws.
        int                                        showingPosition             = 3;

        final String                               value                       = mSharedPreferences.getString(mInstance.showingKey, mInstance.showingKeyValues[3]);

        for(int i=0 ; i<mInstance.showingKeyValues.length ; i++)
        {
            if (TextUtils.equals(mInstance.showingKeyValues[i], value))
            {
                showingPosition = i;
                break;
            }
        }

        final AlertDialog.Builder                  builder = new AlertDialog.Builder(mInstance);

        builder.setTitle(mInstance.getResources().getString(R.string.text_show));

        builder.setSingleChoiceItems(mInstance.showingKeyValues,showingPosition, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick (DialogInterface dialog, int whichButton)
            {
                try
                {
                    final SharedPreferences.Editor editor = mSharedPreferences.edit();
                    editor.putString(mInstance.showingKey, mInstance.showingKeyValues[whichButton]);
                    editor.commit();
                }
                catch (OutOfMemoryError oe)
                {
                    Stabilizer.getInstance().memoryError(oe, mInstance);
                }
                catch (Throwable e)
                {
                    Stabilizer.getInstance().fatalException(e, mInstance, R.string.base_activity_fatal_exception);
                }
                destroyDialog();
            }
        });

        builder.setNegativeButton(mInstance.getResources().getString(R.string.filesystemdialog_button_cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick (DialogInterface dialog, int which)
            {
                destroyDialog();
            }
        });

        mDialog = builder.create();
        mDialog.show();
    }


    /**
     * Same flow as sorting, but for the viewing option, with index 2 as the default row and the
     * fallback value.
     */
    private void viewing ()
    {
        // Index 2 is used here, so viewingKeyValues needs at least three entries.
        int                                        viewingPosition             = 2;

        final String                               value                       = mSharedPreferences.getString(mInstance.viewingKey, mInstance.viewingKeyValues[2]);

        for(int i=0 ; i<mInstance.viewingKeyValues.length ; i++)
        {
            if (TextUtils.equals(mInstance.viewingKeyValues[i], value))
            {
                viewingPosition = i;
                break;
            }
        }


        final AlertDialog.Builder                  builder = new AlertDialog.Builder(mInstance);
        builder.setTitle(mInstance.getResources().getString(R.string.filesystem_contextmenu_viewing));

        builder.setSingleChoiceItems(mInstance.viewingKeyValues,viewingPosition, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick (DialogInterface dialog, int whichButton)
            {
                try
                {
                    final SharedPreferences.Editor editor = mSharedPreferences.edit();
                    editor.putString(mInstance.viewingKey, mInstance.viewingKeyValues[whichButton]);
                    editor.commit();
                }
                catch (OutOfMemoryError oe)
                {
                    Stabilizer.getInstance().memoryError(oe, mInstance);
                }
                catch (Throwable e)
                {
                    Stabilizer.getInstance().fatalException(e, mInstance, R.string.base_activity_fatal_exception);
                }
                destroyDialog();
            }
        });

        builder.setNegativeButton(mInstance.getResources().getString(R.string.filesystemdialog_button_cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick (DialogInterface dialog, int which)
            {
                destroyDialog();
            }
        });

        mDialog = builder.create();
        mDialog.show();
    }


    /**
     * Text-entry dialog that sends the typed name to the activity's createDirectory.
     */
    private void createDirectory ()
    {
        mEditText = new EditText(mInstance);
        // A single-line field keeps the Enter key from adding line breaks to the name.
        mEditText.setSingleLine(true);

        final AlertDialog.Builder                  builder = new AlertDialog.Builder(mInstance);
        builder.setTitle(mInstance.getResources().getString(R.string.filesystem_contextmenu_create_directory));
        builder.setView(mEditText);

        // A null listener only creates the button here; its real handler is attached after show(),
        // because getButton returns null until the dialog has been shown.
        builder.setPositiveButton(mInstance.getResources().getString(R.string.filesystemdialog_button_create), null);

        builder.setNegativeButton(mInstance.getResources().getString(R.string.filesystemdialog_button_cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick (DialogInterface dialog, int which)
            {
                destroyDialog();
            }
        });

        mDialog = builder.create();
        mDialog.show();

        // Asks for the soft keyboard whenever the field gains focus, so the user can start typing
        // without tapping again.
        mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange (View v, boolean hasFocus)
            {
                if (hasFocus) {mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);}
            }
        });


        // The positive button listener is set after show() so a successful click leaves the dialog open
        mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                try
                {
                    // Leading and trailing spaces are trimmed, so "  docs " is passed as "docs";
                    // an empty or all-space entry is passed as an empty string.
                    mInstance.createDirectory(mEditText.getText().toString().trim());
                    return;
                }
                catch (OutOfMemoryError oe)
                {
                    Stabilizer.getInstance().memoryError(oe, mInstance);
                }
                catch (Throwable e)
                {
                    Stabilizer.getInstance().fatalException(e, mInstance, R.string.base_activity_fatal_exception);
                }
                // Reached only when the call threw; the dialog is closed after the error has been
                // reported.
                destroyDialog();
            }
        });
    }


    /**
     * Overwrite confirmation for copying a directory; Yes calls the activity's copyDirectory with
     * both paths unchanged.
     */
    public void copyDirectory (final File src, final File dest)
    {
        final String title   = mInstance.getResources().getString(R.string.text_copy);
        final String message = mInstance.getResources().getString(R.string.filesystem_text_overwrite);

        // Only the last path segment is shown, so /storage/music/rock is displayed as rock.
        final String         dirname = FilenameUtils.getName(src.getAbsolutePath());

        final AlertDialog.Builder                  builder = new AlertDialog.Builder(mInstance);
        builder.setTitle(title);
        // Message is the localized overwrite text, a space, the source name and a question mark.
        builder.setMessage(message + " " + dirname + "?");

        // This listener is given to the builder, so the dialog closes by itself after the click;
        // the early return only skips the destroyDialog call.
        builder.setPositiveButton(mInstance.getResources().getString(R.string.filesystemdialog_button_yes), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick (DialogInterface dialog, int which)
            {
                try
                {
                    mInstance.copyDirectory(src, dest);
                    return;
                }
                catch (OutOfMemoryError oe)
                {
                    Stabilizer.getInstance().memoryError(oe, mInstance);
                }
                catch (Throwable e)
                {
                    Stabilizer.getInstance().fatalException(e, mInstance, R.string.base_activity_fatal_exception);
                }
                // Only the error paths reach this line and release the tracked references.
                destroyDialog();
            }
        });

        builder.setNegativeButton(mInstance.getResources().getString(R.string.text_no), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick (DialogInterface dialog, int which)
            {
                destroyDialog();
            }
        });

        mDialog = builder.create();
        mDialog.show();
    }


    /**
     * Same confirmation as copyDirectory, but titled with the cut text and calling the activity's
     * moveDirectory.
     */
    public void moveDirectory (final File src, final File dest)
    {
        final String title   = mInstance.getResources().getString (R.string.text_cut);
        final String message = mInstance.getResources().getString(R.string.filesystem_text_overwrite);

        final String         dirname = FilenameUtils.getName(src.getAbsolutePath());

        final AlertDialog.Builder                  builder = new AlertDialog.Builder(mInstance);
        builder.setTitle(title);
        builder.setMessage(message + " " + dirname + "?");

        builder.setPositiveButton(mInstance.getResources().getString(R.string.filesystemdialog_button_yes), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick (DialogInterface dialog, int which)
            {
                try
                {
                    // On success, control returns to the builder's default handling, which closes
                    // the dialog.
                    mInstance.moveDirectory(src, dest);
                    return;
                }
                catch (OutOfMemoryError oe)
                {
                    Stabilizer.getInstance().memoryError(oe, mInstance);
                }
                catch (Throwable e)
                {
                    Stabilizer.getInstance().fatalException(e, mInstance, R.string.base_activity_fatal_exception);
                }
                destroyDialog();
            }
        });

        builder.setNegativeButton(mInstance.getResources().getString(R.string.text_no), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick (DialogInterface dialog, int which)
            {
                destroyDialog();
            }
        });


        mDialog = builder.create();
        mDialog.show();
    }


    /**
     * Delete confirmation for a directory; its Yes handler is attached after show(), so the dialog
     * stays open after a successful call.
     */
    private void deleteDirectory (final File file)
    {
        final String title   = mInstance.getResources().getString (R.string.text_delete);
        final String message = mInstance.getResources().getString(R.string.text_delete);
        final String         dirname = FilenameUtils.getName(file.getAbsolutePath());

        final AlertDialog.Builder                  builder = new AlertDialog.Builder(mInstance);
        builder.setTitle(title);
        // The title and the message use the same string, and the message ends without a question
        // mark, for example "<delete text> photos".
        builder.setMessage(message + " " + dirname);

        builder.setPositiveButton(mInstance.getResources().getString(R.string.filesystemdialog_button_yes), null);

        builder.setNegativeButton(mInstance.getResources().getString(R.string.text_no), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick (DialogInterface dialog, int which)
            {
                // On the normal path destroyDialog runs once and returns; the catch blocks handle
                // any error it raises.
                try {destroyDialog(); return;}
                catch (OutOfMemoryError oe)
                {
                    Stabilizer.getInstance().memoryError(oe, mInstance);
                }
                catch (Throwable e)
                {
                    Stabilizer.getInstance().fatalException(e, mInstance, R.string.base_activity_fatal_exception);
                }
                destroyDialog();
            }
        });

        mDialog = builder.create();
        mDialog.show();

        // Replacing the button's handler through getButton bypasses the automatic close that
        // builder-set buttons get.
        mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                // Success returns straight away, leaving the dialog open for the activity to
                // handle.
                try {mInstance.deleteDirectory(file); return;}
                catch (OutOfMemoryError oe)
                {
                    Stabilizer.getInstance().memoryError(oe, mInstance);
                }
                catch (Throwable e)
                {
                    Stabilizer.getInstance().fatalException(e, mInstance, R.string.base_activity_fatal_exception);
                }
                // Only an error from deleteDirectory reaches this line and closes the dialog.
                destroyDialog();
            }
        });
    }


    /**
     * Rename dialog for a directory: the field is prefilled with the current name, and the trimmed
     * new name goes to the activity's renameDirectory.
     */
    private void renameDirectory (final File file)
    {
        mEditText = new EditText(mInstance);
        mEditText.setSingleLine(true);

        // Computed once from the absolute path; the focus listener below uses it to refill the
        // field.
        final String         dirname = FilenameUtils.getName(file.getAbsolutePath());

        final AlertDialog.Builder                  builder = new AlertDialog.Builder(mInstance);
        builder.setTitle(mInstance.getResources().getString(R.string.text_rename));
        builder.setView(mEditText);

        // The handler is attached after show(), so a successful rename does not close the dialog
        // automatically.
        builder.setPositiveButton(mInstance.getResources().getString(R.string.filesystemdialog_button_yes), null);

        builder.setNegativeButton(mInstance.getResources().getString(R.string.text_no), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick (DialogInterface dialog, int which)
            {
                destroyDialog();
            }
        });

        mDialog = builder.create();
        mDialog.show();

        mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                // Passes the unchanged File with the trimmed new name, for example " old2 "
                // becomes "old2".
                try {mInstance.renameDirectory(file,mEditText.getText().toString().trim()); return;}
                catch (OutOfMemoryError oe)
                {
                    Stabilizer.getInstance().memoryError(oe, mInstance);
                }
                catch (Throwable e)
                {
                    Stabilizer.getInstance().fatalException(e, mInstance, R.string.base_activity_fatal_exception);
                }
                destroyDialog();
            }
        });

        // Registered after show(); each time the field gains focus its text is reset to the
        // current name.
        mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange (View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    // Prefilling gives the user the current name to edit, rather than an empty
                    // field.
                    mEditText.setText(dirname);
                    // Selects the whole name, for example 0..5 for "photo", so typing replaces it
                    // in one step.
                    mEditText.setSelection(0, dirname.length());
                    mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
    }


    /**
     * Overwrite confirmation for copying one file; it behaves like copyDirectory, and the builder
     * closes the dialog after Yes.
     */
    public void copyFile (final File src, final File dest)
    {
        final String title   = mInstance.getResources().getString(R.string.text_copy);
        final String message = mInstance.getResources().getString(R.string.filesystem_text_overwrite);

        final String filename = FilenameUtils.getName(src.getAbsolutePath());

        final AlertDialog.Builder                  builder = new AlertDialog.Builder(mInstance);
        builder.setTitle(title);
        // The message names only the source file, for example "<overwrite text> notes.txt?".
        builder.setMessage(message + " " + filename + "?");

        builder.setPositiveButton(mInstance.getResources().getString(R.string.filesystemdialog_button_yes), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick (DialogInterface dialog, int which)
            {
                try
                {
                    // The activity receives both File objects unchanged; source and destination
                    // are never compared here.
                    mInstance.copyFile(src, dest);
                    return;
                }
                catch (OutOfMemoryError oe)
                {
                    Stabilizer.getInstance().memoryError(oe, 		mInstance);
                }
                catch (Throwable e)
                {
                    Stabilizer.getInstance().fatalException(e, mInstance, R.string.base_activity_fatal_exception);
                }
                destroyDialog();
            }
        });

        builder.setNegativeButton(mInstance.getResources().getString(R.string.text_no), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick (DialogInterface dialog, int which)
            {
                destroyDialog();
            }
        });

        mDialog = builder.create();
        mDialog.show();
    }


    /**
     * Overwrite confirmation for moving one file; unlike copyFile, Yes is wired after show(), so
     * success leaves the dialog open.
     */
    public void moveFile (final File src, final File dest)
    {
        final String title   = mInstance.getResources().getString (R.string.text_cut);
        final String message = mInstance.getResources().getString(R.string.filesystem_text_overwrite);

        final String filename = FilenameUtils.getName(src.getAbsolutePath());

        final AlertDialog.Builder                  builder = new AlertDialog.Builder(mInstance);
        builder.setTitle(title);
        builder.setMessage(message + " " + filename + "?");

        // The null listener creates the button so that getButton can return it after show().
        builder.setPositiveButton(mInstance.getResources().getString(R.string.filesystemdialog_button_yes), null);

        builder.setNegativeButton(mInstance.getResources().getString(R.string.text_no), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick (DialogInterface dialog, int which)
            {
                destroyDialog();
            }
        });

        mDialog = builder.create();
        mDialog.show();

        // A View.OnClickListener on the button replaces the dialog's own click handling, so the
        // dialog is not closed automatically.
        mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                // The early return skips destroyDialog; the dialog is closed here only after an
                // error.
                try {mInstance.moveFile(src, dest); return;}
                catch (OutOfMemoryError oe)
                {
                    Stabilizer.getInstance().memoryError(oe, mInstance);
                }
                catch (Throwable e)
                {
                    Stabilizer.getInstance().fatalException(e, mInstance, R.string.base_activity_fatal_exception);
                }
                destroyDialog();
            }
        });
    }


    /**
     * Delete confirmation for one file, built the same way as deleteDirectory, with the Yes
     * handler attached after show().
     */
    private void deleteFile (final File file)
    {
        final String title   	= mInstance.getResources().getString (R.string.text_delete);
        final String message 	= mInstance.getResources().getString(R.string.text_delete);
        final String filename 	= FilenameUtils.getName(file.getAbsolutePath());

        final AlertDialog.Builder                  builder = new AlertDialog.Builder(mInstance);
        builder.setTitle(title);
        builder.setMessage(message + " " + filename);

        // The button is created without a handler so that its click handling can be replaced once
        // the dialog exists.
        builder.setPositiveButton(mInstance.getResources().getString(R.string.filesystemdialog_button_yes), null);

        builder.setNegativeButton(mInstance.getResources().getString(R.string.text_no), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick (DialogInterface dialog, int which)
            {
                destroyDialog();
            }
        });

        mDialog = builder.create();
        mDialog.show();

        // Set after show(), because getButton returns null before the dialog has been created.
        mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                // A successful deleteFile leaves the dialog open; only an error reaches
                // destroyDialog.
                try {mInstance.deleteFile(file); return;}
                catch (OutOfMemoryError oe)
                {
                    Stabilizer.getInstance().memoryError(oe, mInstance);
                }
                catch (Throwable e)
                {
                    Stabilizer.getInstance().fatalException(e, mInstance, R.string.base_activity_fatal_exception);
                }
                destroyDialog();
            }
        });
    }


    /**
     * Rename dialog for one file, the same flow as renameDirectory, calling the activity's
     * renameFile.
     */
    private void renameFile (final File file)
    {
        mEditText = new EditText(mInstance);
        mEditText.setSingleLine(true);

        // The name includes its extension, so the prefilled text for /sdcard/a/report.txt is
        // report.txt.
        final String filename = FilenameUtils.getName(file.getAbsolutePath());

        final AlertDialog.Builder                  builder = new AlertDialog.Builder(mInstance);
        builder.setTitle(mInstance.getResources().getString(R.string.text_rename));
        builder.setView(mEditText);

        builder.setPositiveButton(mInstance.getResources().getString(R.string.filesystemdialog_button_yes), null);

        builder.setNegativeButton(mInstance.getResources().getString(R.string.text_no), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick (DialogInterface dialog, int which)
            {
                destroyDialog();
            }
        });

        mDialog = builder.create();
        mDialog.show();

        // Attached after show(), so a successful rename leaves the dialog open.
        mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View v) {
                // The new name is trimmed before it is passed on, and the extension is never added
                // or removed here.
                try{mInstance.renameFile(file, mEditText.getText().toString().trim()); return;}
                catch (OutOfMemoryError oe)
                {
                    Stabilizer.getInstance().memoryError(oe, mInstance);
                }
                catch (Throwable e)
                {
                    Stabilizer.getInstance().fatalException(e, mInstance, R.string.base_activity_fatal_exception);
                }
                destroyDialog();
            }
        });

        // Runs on every focus gain, refilling the field with the original name and showing the
        // keyboard.
        mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange (View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    mEditText.setText(filename);
                    // Selects the full name including its extension, for example 0..10 for
                    // "report.txt".
                    mEditText.setSelection(0, filename.length());
                    mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
    }


    private void copyFiles (File[] src)
    {

    }


    private void deleteFiles (File[] src)
    {

    }


    private void moveFiles (File[] src)
    {

    }
}
