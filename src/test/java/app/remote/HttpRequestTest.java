/*
 * Tests HttpRequest against a local MockWebServer that is started before each test and shut down
 * after it. Each test queues one canned response, aims a request at the server's /call.php and
 * runs it. It then checks what the server recorded or what a listener received. Asynchronous
 * results come back through the main looper, so those tests poll the Robolectric main looper until
 * a listener fills an AtomicReference. The last test goes through HttpTransport with an encryption
 * key instead of building an HttpRequest directly.
 */
package app.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.collection.StringKeyMap;

import com.eclipsesource.json.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
	private MockWebServer server;

	@Before
	public void startServer() throws IOException {
		server = new MockWebServer();
		server.start();
	}

	@After
	public void stopServer() throws IOException {
		server.shutdown();
	}

	/**
	 * The server picks its port when it starts, so the URL can only be built after startServer has
	 * run.
	 */
	private HttpRequest request() {
		HttpRequest request = new HttpRequest();
		request.setUrl(server.url("/call.php").toString());
		return request;
	}

	/** Runs the main looper until the request's listener has been called. */
	private void awaitMainLooper(AtomicReference<?> result) throws InterruptedException {
		// Polls at most 200 times with a 25 ms sleep, about five seconds in all, and stops as soon
		// as the reference is non-null. If no listener ever fires, the caller gets null and its
		// assertion fails.
		for (int mI = 0; mI < 200 && result.get() == null; mI++) {
			Thread.sleep(25);
			// Idling runs whatever has been posted to the main looper, which is where the listener
			// call is delivered.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void syncCallPostsTheInputAsAFormAndReturnsTheBody() throws Exception {
		server.enqueue(new MockResponse().setBody("<map/>"));
		HttpRequest request = request();
		request.setSerializedInput("<params a=\"1\"/>");
		request.setEncryptedInput("N");

		InputStream body = request.executeSync();

		assertEquals("<map/>", new String(body.readAllBytes(), StandardCharsets.UTF_8));
		RecordedRequest sent = server.takeRequest();
		assertEquals("POST", sent.getMethod());
		// Values are percent-encoded, with a space sent as %20 rather than +, and the fields keep
		// the order serialized_input then encrypted_input. For example, < becomes %3C and the
		// quote becomes %22.
		assertEquals("serialized_input=%3Cparams%20a%3D%221%22%2F%3E&encrypted_input=N", sent.getBody().readUtf8());
	}

	@Test
	public void anImageGoesAsAMultipartPartBesideTheInput() throws Exception {
		server.enqueue(new MockResponse().setBody("<map/>"));
		File image = File.createTempFile("photo", ".jpg");
		Files.write(image.toPath(), new byte[] {1, 2, 3});
		HttpRequest request = request();
		request.setImage(image);
		request.setSerializedInput("<params/>");

		request.executeSync().close();

		String sent = server.takeRequest().getBody().readUtf8();
		assertTrue(sent.contains("name=\"imgImage\"; filename=\"" + image.getName() + "\""));
		assertTrue(sent.contains("Content-Type: image/*"));
		assertTrue(sent.contains("name=\"serialized_input\"\r\nContent-Length: 9\r\n\r\n<params/>"));
	}

	@Test
	public void asyncCallHandsTheParsedJsonToTheSuccessListener() throws Exception {
		server.enqueue(new MockResponse().setBody("{\"items\":[{\"link\":\"http://x/1.png\"}]}"));
		AtomicReference<JsonObject> received = new AtomicReference<>();
		HttpRequest request = request();
		request.setSuccessListener(received::set);

		request.executeAsync();
		awaitMainLooper(received);

		assertNotNull(received.get());
		// The listener gets the body already parsed, so the test walks items[0].link directly.
		assertEquals("http://x/1.png",
				received.get().get("items").asArray().get(0).asObject().get("link").asString());
	}

	/** Runs an asynchronous call that the server answers with the given response, and returns what reached the error listener. */
	private IOException asyncError(MockResponse answer) throws InterruptedException {
		server.enqueue(answer);
		AtomicReference<IOException> received = new AtomicReference<>();
		HttpRequest request = request();
		// Throws if the success path is taken, so these responses are expected to end only at the
		// error listener.
		request.setSuccessListener(json -> { throw new AssertionError("no success expected"); });
		request.setErrorListener(received::set);

		request.executeAsync();
		awaitMainLooper(received);
		return received.get();
	}

	@Test
	public void anErrorStatusReachesTheErrorListenerWithItsCode() throws Exception {
		IOException error = asyncError(new MockResponse().setResponseCode(403).setBody("{}"));

		// The 403 arrives as an HttpStatusException that carries the code, even though its body
		// "{}" is valid JSON.
		assertEquals(403, ((HttpRequest.HttpStatusException) error).statusCode);
	}

	@Test
	public void aBodyThatIsNotJsonReachesTheErrorListener() throws Exception {
		// A 200 answer whose body is not JSON also ends at the error listener; only its presence
		// is checked, not its type.
		assertNotNull(asyncError(new MockResponse().setBody("<html>Service unavailable</html>")));
	}

	@Test
	public void aTransportWithAKeyEncryptsALongInputToo() throws Exception {
		server.enqueue(new MockResponse().setBody("<map/>"));
		HttpTransport transport = HttpTransport.create();
		transport.setEncryptKey("key");
		StringKeyMap<Object> parameters = new StringKeyMap<>();
		// The text is 1,000,001 characters long. The body still ends with encrypted_input=S, while
		// the plain request in the first test sent N.
		parameters.add("strText", "x".repeat(1000001));

		// The return value is not used; only the body the server recorded is checked.
		transport.executeWithParams(server.url("/call.php").toString(), parameters);

		assertTrue(server.takeRequest().getBody().readUtf8().endsWith("&encrypted_input=S"));
	}
}
