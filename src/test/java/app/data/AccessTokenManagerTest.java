package app.data;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccessTokenManagerTest {
	private static final String SECRET = "0123456789abcdef0123456789abcdef";

	static class Session implements AccessTokenManager.AuthSession {
		boolean loggedIn;
		String userId = "user-7";

		@Override
		public boolean isLoggedIn() {
			return loggedIn;
		}

		@Override
		public String getUserId() {
			return userId;
		}

		@Override
		public String getAccessTokenSecret() {
			return SECRET;
		}

		@Override
		public void onError(int code, String description) {
		}
	}

	@Test
	public void tokenIsSignedForTheLoggedInUserWithTheBrochureKeyAsIssuer() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		AccessTokenManager manager = AccessTokenManager.getInstance();
		Session session = new Session();
		manager.session = session;
		assertEquals("", manager.createAccessToken(activity));

		session.loggedIn = true;
		String token = manager.createAccessToken(activity);
		String[] parts = token.split("\\.");
		Base64.Decoder base64 = Base64.getUrlDecoder();
		assertEquals("HS256", new JSONObject(new String(base64.decode(parts[0]), StandardCharsets.UTF_8)).getString("alg"));
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(SECRET.getBytes(), "HmacSHA256"));
		byte[] signature = mac.doFinal((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
		assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(signature), parts[2]);

		JSONObject claims = new JSONObject(new String(base64.decode(parts[1]), StandardCharsets.UTF_8));
		assertEquals("demo-brochure-key", claims.getString("iss"));
		assertEquals("user-7", claims.getString("sub"));
		assertEquals(24 * 3600, claims.getLong("exp") - claims.getLong("iat"));
	}

	@Test
	public void anotherUserGetsATokenOfTheirOwn() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		AccessTokenManager manager = AccessTokenManager.getInstance();
		Session first = new Session();
		first.loggedIn = true;
		manager.session = first;
		manager.createAccessToken(activity);

		Session second = new Session();
		second.loggedIn = true;
		second.userId = "user-8";
		manager.session = second;
		String payload = manager.createAccessToken(activity).split("\\.")[1];
		JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8));
		assertEquals("user-8", claims.getString("sub"));
	}
}
