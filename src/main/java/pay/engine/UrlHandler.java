/*
 * Base for URL handlers: each holds a fixed prefix, matches URLs that start with it, and leaves
 * handle to subclasses. Equality and hashing depend only on the concrete class and the prefix.
 */
package pay.engine;

public abstract class UrlHandler {

  protected final String urlPrefix;

  public UrlHandler(final String urlPrefix) {
    if (urlPrefix == null) throw new IllegalArgumentException();
    this.urlPrefix = urlPrefix;
  }

  public final boolean matches(String lowerUrl) {
    // The match is case-sensitive, so callers pass the lowercased URL to match the lowercase
    // prefixes.
    return lowerUrl.startsWith(urlPrefix);
  }

  public abstract boolean handle(String lowerUrl);

  @Override
  public final boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    UrlHandler that = (UrlHandler) o;

    return urlPrefix.equals(that.urlPrefix);
  }

  @Override
  public final int hashCode() {
    return urlPrefix.hashCode();
  }
}
