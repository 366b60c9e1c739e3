/*
 * Keeps the file path of one video beside what ClayIntent holds, and gives its type number and
 * image kind through overrides.
 */
package com.galtalor.obsidian.xmlobjects.intents;

import android.content.Context;

import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.util.ImageLoaderTask;
import com.galtalor.obsidian.xmlobjects.ClayParams;

///
/// Representation of the models for Video items: a MediaStore video with its file path.
///
public class VideoIntent extends ClayIntent
{
    /**
     * Null until path(String) sets it; nothing here checks the value.
     */
    private String mPath = null;

    public void path (String value) { mPath = value; }
    public String path () { return mPath; }

    public VideoIntent (Context context, ClayParams params,
        ConstructorVo ctorVo, Integer line)
    throws Exception
    {
        super (context, params, ctorVo, line);
    }

    public int intentType () { return 4; }
    /**
     * Callers of ImageLoaderTask treat this item's image as a video thumbnail.
     */
    public ImageLoaderTask.ImageType imageType () { return ImageLoaderTask.ImageType.videoThumb; }
}
