/*
 * Keeps a fixed, ordered list of URL handlers, built once in the static initializer, and returns
 * the first handler whose prefix matches a lowercased URL, or null when none does.
 */
package pay.engine;

import java.util.ArrayList;
import java.util.List;

public abstract class HandlerRegistry {
  private static List<UrlHandler> handlers;

  public static UrlHandler findHandler(String lowerUrl) {
    synchronized (handlers) {
      for (int i = 0; i < handlers.size(); i++) {
        UrlHandler h = handlers.get(i);
        if (h.matches(lowerUrl)) {
          return h;
        }
      }
      return null;
    }
  }

  static {
    // The list is filled locally and assigned last, so the field is only ever set to a complete
    // list.
    List<UrlHandler> handlers = new ArrayList<>();

    handlers.add(new BuyHandler());
    handlers.add(new RedeemHandler());

    HandlerRegistry.handlers = handlers;
  }

}
