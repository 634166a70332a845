/*
 * Issues an HS256-signed JWT for the user of a shared AuthSession and caches it. One lazily
 * created instance holds the session, which the host must assign before any token can be made,
 * along with the last token, its expiry and the user it was signed for. createAccessToken returns
 * the cached token while it still fits. Otherwise it takes the signing secret from the session and
 * the API key from the config ServicesLoader loads for the brochure product type, then signs a
 * fresh one-day token. Any missing piece yields an empty string, never null.
 */
package app.data;

import android.app.Activity;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.security.Keys;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;

public final class AccessTokenManager
{
  /**
   * Created on the first getInstance call; every caller then shares its session and token cache.
   */
  private static AccessTokenManager instance = null;
  private String token;
  private long tokenExpiresAt;
  private String tokenUserId;
  /**
   * Left null until assigned. While it is null, createAccessToken returns an empty string and
   * token errors reported by the viewer are dropped.
   */
  public AuthSession session;

  private AccessTokenManager() {}

  public static AccessTokenManager getInstance() {
    if (instance == null) {
      instance = new AccessTokenManager();
    }
    return instance;
  }

  private void log(String msg) {}

  public String createAccessToken(Activity activity) {
    // Reuse needs a logged-in session, an unexpired token and the same user. A token signed for a
    // null user is reused only while the session user is still null.
    if (this.token != null && this.session != null && this.session.isLoggedIn()
      && System.currentTimeMillis() < tokenExpiresAt
      && (tokenUserId != null ? tokenUserId.equals(this.session.getUserId()) : this.session.getUserId() == null)) {
      log("createAccessToken | already created: " + token);
      return token;
    }
    AccessTokenManager manager = AccessTokenManager.getInstance();
    if (manager.session == null) {
      return "";
    }

    boolean isLoggedIn = manager.session.isLoggedIn();
    log("createAccessToken | isLoggedIn: " + isLoggedIn);
    if (!isLoggedIn) {
      return "";
    }

    String accessTokenSecret = manager.session.getAccessTokenSecret();
    log("createAccessToken | accessTokenSecret: " + accessTokenSecret);
    if (accessTokenSecret == null) {
      return "";
    }

    ProductType productType = ProductType.fromValue(ProductType.WISProductTypeBrochure.getValue());

    String apiKey = null;
    switch (productType) {
      case WISProductTypeBrochure:
        ServicesLoader.BrochureConfig config = (ServicesLoader.BrochureConfig) new ServicesLoader(
          activity,
          productType).load();
        apiKey = config.getApiKey() != null ? config.getApiKey() : null;
        break;
      case WISProductTypePublication:
        ServicesLoader.PublicationConfig publicationConfig = (ServicesLoader.PublicationConfig) new ServicesLoader(
          activity,
          productType).load();
        apiKey = publicationConfig.getApiKey() != null ? publicationConfig.getApiKey() : null;
        break;
    }
    if (apiKey == null) {
      return "";
    }

    Date currentDate = new Date();
    // One day ahead: a token issued at 1,000 ms expires at 86,401,000 ms.
    long expiration = currentDate.getTime() + TimeUnit.DAYS.toMillis(1);
    Date expiresAtDate = new Date(expiration);

    log("createAccessToken | apiKey: " + apiKey);
    log("createAccessToken | currentDate: " + currentDate);
    log("createAccessToken | expiresAtDate: " + expiresAtDate);
    log("createAccessToken | subject: " + manager.session.getUserId());

    // Uses the secret's bytes in the platform default charset; Keys.hmacShaKeyFor rejects keys
    // shorter than 256 bits with a WeakKeyException.
    SecretKey secretKey = Keys.hmacShaKeyFor(accessTokenSecret.getBytes());

    this.token = Jwts.builder()
      .setIssuer(apiKey)
      .setIssuedAt(currentDate)
      .setExpiration(expiresAtDate)
      .setSubject(manager.session.getUserId())
      .setHeaderParam("typ", "JWT")
      .signWith(secretKey, SignatureAlgorithm.HS256)
      .compact();
    // Saved for the reuse check at the top of this method.
    this.tokenExpiresAt = expiration;
    this.tokenUserId = manager.session.getUserId();

    log("createAccessToken | token: " + token);

    return token;
  }

  /**
   * Supplies the logged-in user for creating the access token
   * and receives access token errors reported by the viewer.
   */
  public interface AuthSession {
    /**
     * Indicates whether a user is logged in or not.
     *
     * @return <code>true</code> if logged in, and <code>false</code> otherwise
     */
    boolean isLoggedIn();

    /**
     * The userId of the currently logged in user, used as the token subject.
     */
    String getUserId();

    /**
     * Secret used to sign the JWT access token.
     *
     * @return String <code>null</code> when no secret is available.
     */
    String getAccessTokenSecret();

    void onError(int code, String description);
  }
}
