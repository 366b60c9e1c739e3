package com.galtalor.framework.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;

/**
 * List of event listeners, keyed by listener class
 */
public class EventListenerList implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Marked transient because writeObject and readObject serialize the map by hand as
	 * name/listener pairs.
	 */
	protected transient HashMap<Class<? extends EventListener>, ArrayList<EventListener>> listenerList = null;

	/**
	 * Create the event listener list and initialize listener list
	 */
	public EventListenerList()
	{
		listenerList = new HashMap<Class<? extends EventListener>, ArrayList<EventListener>>(0);
	}

	/**
	 * Return a reference to the list of listeners
	 * 
	 * @return Map of listener classes to lists of listeners
	 */
	public HashMap<Class<? extends EventListener>, ArrayList<EventListener>> getListenerList()
	{
		// Returns the live map itself. Changes made through it bypass the synchronized methods and
		// the rule that empty lists are removed.
		return listenerList;
	}

	/**
	 * Return an array of all the listeners of the given type <T> that were added to this EventListenerList
	 * 
	 * @param <T> Listeners must extend this
	 * @param listenerType The class of the listeners to return
	 * @return Returns the listeners and their associated classes
	 */
	@SuppressWarnings("unchecked")
	public synchronized <T extends EventListener> ArrayList<T> getListeners(Class<T> listenerType)
	{
		// Returns a copy of the stored list, or null when no listener of this type was added.
		ArrayList<EventListener> list = listenerList.get(listenerType);
		return (list != null) ? (ArrayList<T>)new ArrayList<EventListener>(list) : null;
	}

	/**
	 * Return the number listeners of the given type that are currently stored in the listenerList
	 * 
	 * @param listenerType The class of the listeners
	 * @return The number of listeners of that type, or -1 if there are none stored
	 */
	public int getListenerCount(Class<? extends EventListener> listenerType)
	{
		ArrayList<? extends EventListener> listeners = getListeners(listenerType);

		// Returns -1, not 0, when no list exists. remove() drops emptied lists, so a type with no
		// listeners reports -1.
		return(listeners != null) ?
				listeners.size() : -1;
	}

	/**
	 * Add the listener as a listener of the specified type. For example: <br>
	 * <br>
	 * <code>Foo f = new Foo();</code> <br>
	 * <code>myListenerList.add(Foo.class, f);</code> <br>
	 * 
	 * @param <T> Listeners must extend this
	 * @param listenerType The class of the listeners to add
	 * @param listener The listener to be added
	 */
	public synchronized <T extends EventListener> void add(Class<T> listenerType, T listener)
	{
		// Notes:
		// 1. listenerType = the class of the listener, e.g., Foo.class
		// 2. listener = actual listener implementation (Foo interface, e.g., Foo.EventHandler)
		// 3. Foo.class is used as the key because the listener can always be cast to Foo

		if(listener != null &&
		   listenerType.isInstance(listener))
		{
			ArrayList<EventListener> list = listenerList.get(listenerType);

			if(list == null)
			{
				// -- Create the list for this listener type
				list = new ArrayList<EventListener>();
				listenerList.put(listenerType, list);
			}

			// 
			// -- Add the listener
			// --------------------------------------------------------
			//
			// -- Replace if exists
			// 
			int index = list.indexOf(listener);
			// indexOf uses equals(), so an equal listener replaces the stored one in place. The
			// list never holds two equal listeners.
			if(index > -1)
			{
				list.set(index, listener);
			}
			else
			{
				// -- Add the new item
				list.add(listener);
			}
		}
	}

	/**
	 * Remove an listener implementation from the list, e.g., <br>
	 * <code>myListenerList.remove(Foo.class, Foo.EventHandler);</code>
	 * 
	 * @param listenerType is a class literal, e.g., Foo.class
	 * @param listener is the listener being removed
	 */
	public synchronized void remove(Class<? extends EventListener> listenerType, EventListener listener)
	{
		if(listener != null &&
		   listenerType.isInstance(listener))
		{
			ArrayList<EventListener> list = listenerList.get(listenerType);

			if(list != null)
			{
				int index = list.indexOf(listener);

				// -- Found it; remove the item at the specified index
				if(index > -1)
				{
					list.remove(index);
					// Dropping the emptied list keeps has() and getListenerCount() consistent with
					// a type that was never added.
					if(list.size() == 0)
					{
						listenerList.remove(listenerType);
					}
				}
			}
		}
	}

	/**
	 * Checks whether the specified listener is in the list
	 * 
	 * @param listenerType The class of the listener
	 * @param listener The listener to look for
	 * @return Whether or not the specified listener is in the list
	 */
	public synchronized Boolean has(Class<? extends EventListener> listenerType, EventListener listener)
	{
		// Never null; false unless the listener is an instance of the type and is stored under it.
		Boolean has = false;

		if(listener != null &&
		   listenerType.isInstance(listener))
		{
			ArrayList<EventListener> list = listenerList.get(listenerType);

			if(list != null)
			{
				int index = list.indexOf(listener);

				// -- Found it
				if(index > -1)
				{
					has = true;
				}
			}
		}

		return has;
	}

	/**
	 * Removes all listeners from this event listener list
	 */
	public synchronized void removeAll()
	{
		listenerList.clear();
	}

	/**
	 * Removes all listeners from by listener class from this event listener list
	 */
	public synchronized void removeAll(Class<? extends EventListener> listenerType)
	{
		ArrayList<EventListener> list = listenerList.get(listenerType);

		if(list != null)
		{
			listenerList.remove(listenerType);
		}
	}

	/**
	 * Passes back the event listener list as a delimited string
	 * 
	 * @return Event listener list as a delimited string
	 */
	@Override
	public String toString()
	{
		// Output looks like "EventListenerList: {a.Foo:[l1,l2],b.Bar:[]}". An empty map gives just
		// the prefix, and key order follows the HashMap's unspecified iteration order.
		String toString = "EventListenerList: ";

		int size = listenerList.size();

		// 
		// -- Walk the listener list
		// ----------------------------------------------------------------
		//
		if(size > 0)
		{
			@SuppressWarnings("unchecked")
			Class<EventListener>[] keys = (Class<EventListener>[])listenerList.keySet().toArray(new Class[size]);

			toString += "{";

			// 
			// -- First listener
			// ------------------------------------------------------------
			//
			for(int index = 0; index < size; index++)
			{
				Class<? extends EventListener> listenerType = keys[index];
				toString += listenerType.getName() + ":";

				ArrayList<EventListener> list = listenerList.get(listenerType);
				if(list != null && list.size() > 0)
				{
					toString += "[";

					// 
					// -- Do the list of classes
					// ------------------------------------------------
					//
					int listMax = list.size();

					for(int listIndex = 0; listIndex < listMax; listIndex++)
					{
						toString += list.get(listIndex);

						// -- Delimiter for the list of classes
						if(listIndex < listMax - 1)
						{
							toString += ",";
						}
					}

					toString += "]";
				}
				else
				{
					toString += "[]";
				}

				// -- Delimiter for the listeners
				if(index < size - 1)
				{
					toString += ",";
				}
			}

			toString += "}";
		}

		return toString;
	}

	// 
	// -- Private helper methods
	// --------------------------------------------------------------------
	//
	/**
	 * Write the listener classes to the stream
	 * 
	 * @param streamObject a stream
	 * @throws IOException Exception while trying to write object
	 */
	private void writeObject(ObjectOutputStream streamObject) throws IOException
	{
		HashMap<Class<? extends EventListener>, ArrayList<EventListener>> baseList = listenerList;
		// Writes the non-transient state first; readObject calls defaultReadObject before reading
		// the pairs, so the two must stay in this order.
		streamObject.defaultWriteObject();

		int size = baseList.size();

		// 
		// -- Walk the Event listener list
		// -----------------------------------------------------------------
		//
		if(size > 0)
		{
			@SuppressWarnings("unchecked")
			Class<EventListener>[] keys = (Class<EventListener>[])baseList.keySet().toArray(new Class[size]);

			// 
			// -- For each listener
			// -----------------------------------------------------------
			//
			for(int index = 0; index < size; index++)
			{
				Class<? extends EventListener> listenerType = keys[index];
				ArrayList<EventListener> list = baseList.get(listenerType);

				// -- Skip missing or empty lists
				if(list != null && list.size() > 0)
				{
					// -- Never set, so the key is written before every listener (readObject reads pairs)
					boolean listenerTypeWritten = false;

					int listMax = list.size();

					// 
					// -- For each serializable listener entry of the current type
					// ---------------------------------------------
					//
					for(int listIndex = 0; listIndex < listMax; listIndex++)
					{
						EventListener l = list.get(listIndex);
						// Listeners that are not Serializable are skipped, so they are missing
						// after a round trip.
						if(l != null && l instanceof Serializable)
						{
							// -- Write the key
							if(!listenerTypeWritten)
							{
								// The stream holds a class-name String followed by one listener,
								// repeated, then a terminating null.
								streamObject.writeObject(listenerType.getName());
							}

							// -- Write the listener
							streamObject.writeObject(l);
						}
					}
				}
			}
		}

		// -- Null terminate the list
		streamObject.writeObject(null);
	}

	/**
	 * Read listeners from an object stream
	 * 
	 * @param <T> Listeners must extend this
	 * @throws IOException File I/O Exception
	 * @throws ClassNotFoundException Class not found exception
	 */
	@SuppressWarnings("unchecked")
	private <T extends EventListener> void readObject(ObjectInputStream streamObject) throws IOException, ClassNotFoundException
	{
		// Deserialization does not run this class's constructor, so the transient map would
		// otherwise be null.
		listenerList = new HashMap<Class<? extends EventListener>, ArrayList<EventListener>>(0);

		streamObject.defaultReadObject();

		Object listenerTypeOrNull;

		// 
		// -- Walk the Event listener list
		// -----------------------------------------------------------------
		//
		while(null != (listenerTypeOrNull = streamObject.readObject()))
		{
			// Key classes are resolved and initialized through the current thread's context class
			// loader.
			ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
			T listener = (T)streamObject.readObject();

			// Goes through add(), so a listener that is not an instance of the named class is
			// dropped, and equal listeners collapse into one.
			add((Class<T>)Class.forName((String)listenerTypeOrNull, true, classLoader), listener);
		}
	}
}
