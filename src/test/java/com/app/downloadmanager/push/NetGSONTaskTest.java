/*
 * Runs NetGSONTask against the local StubServer and checks what reaches its listener. fetch starts
 * the task with an HttpGet and waits up to 20 seconds on task.get. It then idles the main looper
 * so any callback queued there has run before the test reads the result and failure fields. One
 * test expects a JSON answer mapped onto ProductAnswer and its nested Product; the other expects a
 * page that is not JSON to reach onFailure with no result.
 */
package com.app.downloadmanager.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.app.downloadmanager.AppTestRunner;
import com.elrilor.io.NetGSONTask;
import com.elrilor.io.NetTask;

import java.util.concurrent.TimeUnit;

import org.apache.http.client.methods.HttpGet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.StubServer;

@RunWith(AppTestRunner.class)
public class NetGSONTaskTest {

	/**
	 * Target class for the answer: Gson fills fields whose names match the JSON keys, and product
	 * receives the nested object.
	 */
	public static class ProductAnswer {
		String status;
		Product product;
	}

	public static class Product {
		String id;
		String name;
	}

	/**
	 * Set only by the listener in fetch; JUnit makes a new instance for each test, so both start
	 * null.
	 */
	private Object result;
	private Throwable failure;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
	}

	private void fetch(String url) throws Exception {
		NetGSONTask task = new NetGSONTask(ProductAnswer.class, new NetTask.OnProcessListener() {
			public void onSuccess(Object r) {
				result = r;
			}

			public void onFailure(Throwable e) {
				failure = e;
			}
		}, null);
		task.execute(new HttpGet(url));
		// get blocks for at most 20 seconds and throws if the task has not finished by then.
		task.get(20, TimeUnit.SECONDS);
		// Without this idle, a callback posted to the main looper would not have run yet, and
		// result and failure would still be null.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void mapsTheJsonAnswerToTheGivenClass() throws Exception {
		fetch("http://api.downloader.example/dpb/current_product");
		assertNull(failure);
		ProductAnswer answer = (ProductAnswer) result;
		assertEquals("success", answer.status);
		assertEquals("com.app.downloaderandprivatebrowser.premium", answer.product.id);
		assertEquals("Premium Upgrade", answer.product.name);
	}

	@Test
	public void anAnswerThatIsNotJsonFails() throws Exception {
		fetch("http://api.downloader.example/no/such/page");
		assertNull(result);
		assertNotNull(failure);
	}
}
