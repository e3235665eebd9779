/*
 * Keeps an ordered list of request handlers and returns the first one whose canHandle accepts a
 * value. A DefaultRequestHandler is registered when the class loads.
 */
package app.support;

import java.util.LinkedList;

public abstract class HandlerRegistry {
	private static final LinkedList<com.xway.app.RequestHandler> handlers;

	static {
		handlers = new LinkedList<>();
		register(new com.xway.app.DefaultRequestHandler());
	}

	public static com.xway.app.RequestHandler findHandler(String value) {
		for (com.xway.app.RequestHandler handler : handlers) {
			// The first match in registration order wins. The method returns null if no handler
			// matches.
			if (handler.canHandle(value)) {
				return handler;
			}
		}
		return null;
	}

	public static int register(com.xway.app.RequestHandler handler) {
		// contains compares with equals, so an equal handler is not added twice. Returns 0 when
		// the handler is already present and 1 when it is added.
		if (handlers.contains(handler)) {
			return 0;
		}
		handlers.add(handler);
		return 1;
	}
}
