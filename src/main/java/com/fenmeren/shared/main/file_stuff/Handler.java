/*
 * Registry for the whole process that maps each uuid to a Handler, which keeps one lazily created
 * HandlerData per ManagerType. Fragments recreated for the same uuid and type therefore share the
 * same data. openHandler must run before lookups, or getHandlerData returns null. closeHandler
 * detaches each data's fragment and drops the entries. Static methods lock on the class and
 * per-handler lookups lock on the map.
 */
package com.fenmeren.shared.main.file_stuff;

import java.util.HashMap;
import java.util.UUID;

final class Handler {

	private static final HashMap<UUID, Handler> TABLE = new HashMap<UUID, Handler>();

	private final HashMap<ManagerType, HandlerData> data = new HashMap<ManagerType, HandlerData>();

	private Handler() {}

	public static final synchronized Handler openHandler(UUID uuid) {

		Handler handler = getHandler(uuid);

		if(handler == null) {

			handler = new Handler();

			TABLE.put(uuid, handler);

		}

		return handler;

	}

	public static final synchronized Handler getHandler(UUID uuid) {

		return TABLE.get(uuid);

	}

	/**
	 * Returns false when no handler was registered for the uuid.
	 */
	public static final synchronized boolean closeHandler(UUID uuid) {

		Handler handler = TABLE.remove(uuid);
		if(handler != null) {

			synchronized(handler.data) {

				for(HandlerData data : handler.data.values()) {

					if(data != null)
						data.detachFragment();

				}

				handler.data.clear();

			}

			return true;

		}

		return false;

	}

	public static final HandlerData getHandlerData(UUID uuid, ManagerType type) {

		Handler handler = getHandler(uuid);

		return (handler == null) ? null : handler.getHandlerData(type);

	}

	/**
	 * Creates the HandlerData for a type on first request and returns that same object afterwards.
	 */
	public final HandlerData getHandlerData(ManagerType type) {

		synchronized(data) {

			HandlerData handlerData = data.get(type);

			if(handlerData == null) {

				handlerData = new HandlerData(type);

				data.put(type, handlerData);

			}

			return handlerData;

		}

	}

	/**
	 * True if the data for any manager type of this handler is loading or saving.
	 */
	protected final boolean isLoadingOrSaving() {

		synchronized(data) {

			for(HandlerData hd : data.values()) {

				if((hd != null) && hd.isLoadingOrSaving())
					return true;

			}

			return false;

		}

	}

}
