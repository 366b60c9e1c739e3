/*
 * Sends Messenger messages straight to BitmapService's binder to check how it routes them. A
 * consumer registered for one intent type gets a CONSUMER_UPDATE carrying the file from a supplier
 * update of that type. It gets nothing for other types, and nothing once it has unregistered.
 */
package com.galtalor.obsidian.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BitmapServiceTest {
	@Test
	public void aSupplierUpdateReachesTheConsumerOfItsTypeOnly() throws Exception {
		BitmapService service = Robolectric.buildService(BitmapService.class).create().get();
		Messenger messenger = new Messenger(service.onBind(null));
		final List<Message> received = new ArrayList<Message>();
		// Each message is copied with Message.obtain(msg), because the looper recycles the
		// original once handleMessage returns.
		Messenger consumer = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				received.add(Message.obtain(msg));
			}
		});

		messenger.send(message(BitmapService.REGISTER_CONSUMER, 3, null, consumer));
		messenger.send(message(BitmapService.SUPPLIER_UPDATE, 3, "/tmp/photo.png", null));
		// No consumer is registered for type 5, so this update must not reach the list.
		messenger.send(message(BitmapService.SUPPLIER_UPDATE, 5, "/tmp/music.png", null));
		// The service's replies are queued on the main looper, so it is idled before the messages
		// are counted.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, received.size());
		assertEquals(BitmapService.CONSUMER_UPDATE, received.get(0).what);
		assertEquals("/tmp/photo.png", received.get(0).getData().getString(BitmapService.BITMAP_FILE_KEY));

		messenger.send(message(BitmapService.UNREGISTER_CONSUMER, 3, null, consumer));
		messenger.send(message(BitmapService.SUPPLIER_UPDATE, 3, "/tmp/photo2.png", null));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, received.size());
	}

	/**
	 * Builds a message whose data bundle holds the intent type and file path. Only register and
	 * unregister calls pass a replyTo; the updates pass null.
	 */
	private static Message message(int what, int intentType, String file, Messenger replyTo) {
		Message msg = Message.obtain(null, what);
		Bundle data = new Bundle();
		data.putInt(BitmapService.INTENT_TYPE, intentType);
		data.putString(BitmapService.BITMAP_FILE_KEY, file);
		msg.setData(data);
		msg.replyTo = replyTo;
		return msg;
	}
}
