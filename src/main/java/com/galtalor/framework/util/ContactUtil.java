package com.galtalor.framework.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Helpers for exporting contacts and reading contact ids from content Uris.
 */
public class ContactUtil {
	/**
	 * Accepts the given content contact Uri and saves the information as a .vCard for use in other applications.
	 * 
	 * @param context The Application Context from which this method is being used.
	 * @param contactUri The contact Uri of the person to export to a .vCard.
	 * @param contactPath The full path of where to save the .vCard.
	 */
	public static void exportToVCard(Context context, Uri contactUri, String contactPath){
		try{
			final ContentResolver contentResolver = context.getContentResolver();
			final AssetFileDescriptor fd =
				contentResolver.openAssetFileDescriptor(contactUri, "r");
			// A null descriptor returns early, so no message is shown.
			if (fd == null) {
				return;
			}
			final FileInputStream fis = fd.createInputStream();
			try {
				final OutputStream myOutput = new FileOutputStream(contactPath);
				try {
					final byte[] buffer = new byte[1024];
					int length = 0;
					// Copies in 1024-byte chunks until read returns -1 at end of stream, overwriting any
					// file at contactPath.
					while ((length = fis.read(buffer)) > 0) {
						myOutput.write(buffer, 0, length);
					}
					myOutput.flush();
				} finally {
					myOutput.close();
				}
			} finally {
				fis.close();
			}
			Util.showMessage(context, "Exported to " + contactPath);

		}
		catch (Exception e){
			Util.logE("EXCEPTION :: ShowContactActivity.exportVCard - " + e.getMessage());
		}
	}


	/**
	 * Gets the contact id from a given Content Resolver contact id uri.
	 * 
	 * @param context The Application Context from which this method is being called.
	 * @param contactUri The contact uri to parse the id from.
	 * @return The id of the contact as a string.
	 */
	public static String getContactIdFromUri(Context context, Uri contactUri) {
		String contactId = null;
		try {
			final ContentResolver cr = context.getContentResolver();
			// Resolves the lookup Uri to a contact Uri that ends in the numeric id. A null result
			// makes toString throw, which is caught and gives null.
			final Uri uri = ContactsContract.Contacts.lookupContact(cr, contactUri);

			final String decoded = URLDecoder.decode(uri.toString(), "UTF-8");
			final String tmp = decoded.replace("file://", "");
			final int pos = tmp.lastIndexOf("/");
			// Keeps the last path segment, e.g. ".../contacts/42" gives "42".
			contactId = tmp.substring(pos + 1);

		} catch (UnsupportedEncodingException e) {
			Util.logLN("ContactUtil.getContactIdFromUri :: UnsupportedEncodingException " + e.getMessage());
		} catch (Exception e) {
			Util.logLN("ContactUtil.getContactIdFromUri :: Exception " + e.getMessage());
		}
		return contactId;
	}
}
