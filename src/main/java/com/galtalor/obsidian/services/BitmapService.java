/*
 * Bound service that relays bitmap updates between clients through a Messenger. Clients send
 * register messages carrying an intent type and their reply Messenger, and the incoming handler
 * keeps one consumer and one supplier per type. A SUPPLIER_UPDATE is forwarded as CONSUMER_UPDATE
 * to the consumer registered for the same intent type. onCreate builds the Messenger and the maps
 * that onBind and the handler rely on.
 */
package com.galtalor.obsidian.services;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.galtalor.obsidian.util.Util;

import java.util.HashMap;

/**
 * This service registers bitmap consumers and suppliers per intent type
 * and relays supplier updates to the registered consumer.
 */

public class BitmapService extends Service 
{
	public static String PATH = "/data/data/com.galtalor/bitmapservice/";
	
	/**
	 * Values carried in Message.what; clients send the first five and consumers receive
	 * CONSUMER_UPDATE.
	 */
	public static final int REGISTER_CONSUMER = 1101, 
							UNREGISTER_CONSUMER = 1102,
							REGISTER_SUPPLIER = 1103,
							UNREGISTER_SUPPLIER = 1104,
							SUPPLIER_UPDATE = 1105,
							CONSUMER_UPDATE = 1201;
	/**
	 * Bundle keys; INTENT_TYPE selects the map entry, and the rest of the Bundle passes through
	 * sendUpdate unchanged.
	 */
	public static final String INTENT_TYPE = "intentType",
							   BITMAP_FILE_KEY = "bitmapFile";
	
	private Messenger mMessenger = null;
	// K,V: intentType, messenger
	private HashMap<Integer,Messenger> mConsumers, mSuppliers;
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		return mMessenger.getBinder();
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		Util.logPM( "BitmapService :: Service started" );
		// The no-argument Handler binds to the looper of the thread running onCreate, so every
		// message, and every map access it makes, is handled on that one thread.
		mMessenger = new Messenger( new IncomingHandler() );
		mConsumers = new HashMap<Integer,Messenger>();
		mSuppliers = new HashMap<Integer,Messenger>();
	}
	
	/**
	 * Incoming handler sorting.
	 */
	class IncomingHandler extends Handler
	{
		@Override
        public void handleMessage( Message msg )  
		{
			// Bundle.getInt returns 0 for a missing key, so 0 means no type and every branch below
			// ignores it.
			int intentType = 0;
			if ( msg.getData() != null ) 
			{ intentType = msg.getData().getInt( INTENT_TYPE ); }
            switch( msg.what ) 
            {
                case REGISTER_CONSUMER: 
                	if ( intentType != 0 && msg.replyTo != null )
                	{
                		Util.logPM( "BitmapService :: Consumer - " + msg.replyTo + " has been registered." );
                		// put replaces any earlier consumer of the same type, so only the most
                		// recent registrant receives updates.
                		mConsumers.put( intentType, msg.replyTo );
                	}
                    break;
                case UNREGISTER_CONSUMER: 
                	if ( intentType != 0 ) 
                	{ 
                		Util.logPM( "BitmapService :: Consumer - " + msg.replyTo + " has been unregistered." );
                		// Removes whatever consumer holds the type, even when msg.replyTo is a
                		// different Messenger.
                		mConsumers.remove( intentType ); 
                	}
                    break;
                case REGISTER_SUPPLIER: 
                	if ( intentType != 0 && msg.replyTo != null )
                	{
                		Util.logPM( "BitmapService :: Supplier - " + msg.replyTo + " has been registered." );
                		mSuppliers.put( intentType, msg.replyTo );
                	}
                    break;
                case UNREGISTER_SUPPLIER: 
                	if ( intentType != 0 ) 
                	{ 
                		Util.logPM( "BitmapService :: Supplier - " + msg.replyTo + " has been unregistered." );
                		mSuppliers.remove( intentType ); 
                	}
                	break;
                case SUPPLIER_UPDATE: 
                	sendUpdate( msg ); 
                	break;
                default: 
                	super.handleMessage( msg ); 
                	break;
            }
        }
	}
	
	private void sendUpdate( Message received )
	{
		// A RemoteException from send, as when the consumer's process has died, is only printed
		// and the consumer stays registered.
		try 
		{
			if ( received.getData() != null ) 
			{
				int intentType = received.getData().getInt( INTENT_TYPE );
				// An update for a type with no registered consumer is dropped without notice.
				Messenger consumer = mConsumers.get( intentType );
				if ( consumer != null )
				{
					Bundle bundle = received.getData();
					// A new Message is needed because the Looper recycles the received one after
					// handleMessage returns; only its Bundle is reused.
					Message msg = Message.obtain( null, CONSUMER_UPDATE );
					msg.setData( bundle );
					consumer.send( msg );
				}
			}					
		}
		catch ( RemoteException e ) 
		{ e.printStackTrace(); }				
	}
	
	
	
}
