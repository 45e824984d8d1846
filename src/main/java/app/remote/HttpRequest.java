/*
 * Builds one OkHttp call from the fields set through the setters and runs it either in the
 * background or on the calling thread. The request carries a multipart body when an image is set,
 * a form body when only serialized input is set, and no body otherwise. In async mode the outcome
 * is parsed as a JSON object and handed to the success or error listener on the main looper. In
 * sync mode the raw body stream goes back to the caller. Set the URL and any listeners before
 * executing, because buildCall reads the fields at that moment.
 */
package app.remote;

import android.os.Handler;
import android.os.Looper;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.ParseException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import app.callback.ResultHolder;
import app.collection.StringKeyMap;
import app.error.AppException;
import app.core.text.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class HttpRequest {

	/**
	 * Used both as the request target and inside error messages.
	 */
	private String url;
	private ResultHolder<JsonObject> successListener;
	private ResultHolder<IOException> errorListener;
	/**
	 * Both timeouts are in milliseconds; OkHttp treats 0 as no timeout, and readTimeout is also
	 * applied as the write timeout.
	 */
	private long connectTimeout = 0;
	private long readTimeout = 0;
	/**
	 * When non-null, the body becomes multipart, and the encrypted_input field is not sent.
	 */
	private File image;
	private String serializedInput;
	private String encryptedInput;
    private StringKeyMap<String> headers;

    /**
     * Picks the body from the fields in priority order (image, then serialized input, then none),
     * adds headers, and builds a fresh client per call with the stored timeouts.
     */
    private Call buildCall() {
        RequestBody body = null;
        if (this.image != null) {
            MultipartBody.Builder multipartBody = new MultipartBody.Builder();
            multipartBody.setType(MultipartBody.FORM);
            RequestBody fileBody = RequestBody.create(MediaType.parse("image/*"), this.image);
            multipartBody.addFormDataPart("imgImage", this.image.getName(), fileBody);
            if (this.serializedInput != null) {
                multipartBody.addFormDataPart("serialized_input", this.serializedInput);
            }
            body = multipartBody.build();

        } else if (this.serializedInput != null) {
            FormBody.Builder formBody = new FormBody.Builder();
            // Each form field holds at most 1,000,000 characters; longer input is split across
            // several fields.
            if (this.serializedInput.length() <= 1000000) {
                formBody.add("serialized_input", this.serializedInput);
            } else {
                ArrayList<String> chunks = StringUtil.split(this.serializedInput, 1000000);
                formBody.add("serialized_input", chunks.get(0));
                // For example, three chunks are sent as serialized_input, serialized_input_1 and
                // serialized_input_2.
                for (int mI=1; mI < chunks.size(); mI++) {
                    formBody.add("serialized_input_" + mI, chunks.get(mI));
                }
            }
            // Sent next to the serialized input whenever the form body is used; HttpTransport
            // passes "S" or "N" here.
            formBody.add("encrypted_input", encryptedInput);
            body = formBody.build();
        }

        Request.Builder request = new Request.Builder();

        if (headers != null) {
            for (Map.Entry<String, String> pair : headers.entrySet()) {
                request.addHeader(pair.getKey(), pair.getValue());
            }
        }
        request.url(this.url);
        // Without a body the builder keeps its default method, so the request goes out as a GET.
        if (body != null) {
            request.post(body);
        }
        Request request1 = request.build();

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        // A 3xx response is not followed; because isSuccessful covers only 2xx, it ends in the
        // error path.
        clientBuilder.followRedirects(false);
        clientBuilder.connectTimeout(this.connectTimeout, TimeUnit.MILLISECONDS);
        clientBuilder.readTimeout(this.readTimeout, TimeUnit.MILLISECONDS);
        clientBuilder.writeTimeout(this.readTimeout, TimeUnit.MILLISECONDS);
        return clientBuilder.build().newCall(request1);
    }

	/**
	 * With no error listener set, failures are dropped silently.
	 */
	private void notifyError(final IOException error) {
		if (this.errorListener == null) {
            return;
        }
		// Posting to the main looper moves the callback off OkHttp's worker thread so listeners
		// can touch the UI.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				errorListener.accept(error);
			}
		});
	}

	/**
	 * Runs on OkHttp's callback thread and turns a non-2xx status, a missing body or a non-object
	 * body into an IOException for the error listener.
	 */
	private void handleResponse(Response response) {
		if (!response.isSuccessful()) {
			String errMessage = "Application layer error trying to execute an asynchronous Json execution"
			+ "Unexpected response: " + response.toString();
			this.notifyError(new HttpStatusException(errMessage, response.code()));
            return;
        }
		ResponseBody rBody = response.body();
		if (rBody == null) {
			this.notifyError(new IOException("Unexpected error trying to get the response body"
					+ "\nURL: " + this.url));
            return;
        }
		Reader streamReader = rBody.charStream();
		final JsonObject parsedResponse;
		try {
			// asObject throws UnsupportedOperationException when the JSON is valid but not an
			// object, for example an array.
			parsedResponse = Json.parse(streamReader).asObject();
		} catch (IOException e) {
			this.notifyError(e);
			return;
		} catch (ParseException | UnsupportedOperationException e) {
			this.notifyError(new IOException("The response body is not a JSON object"
					+ "\nURL: " + this.url, e));
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				successListener.accept(parsedResponse);
			}
		});
	}

	/**
	 * Returns at once; exactly one of notifyError or handleResponse runs later for the call.
	 */
	public void executeAsync() {
		Call call = this.buildCall();
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				notifyError(e);
			}
			@Override
			public void onResponse(Call call, Response response) {
				handleResponse(response);
			}
		});
	}

	/**
	 * Blocks the calling thread, so it must not run on the main thread. Errors surface as
	 * AppException instead of going to the listeners.
	 */
	public InputStream executeSync() {
		Call call = this.buildCall();
        Response response;
		try {
			response = call.execute();
		} catch (IOException e) {
			throw new AppException("Unexpected error trying to make an HTTP call"
					+ "\nURL: " + this.url, e);
		}
		if (!response.isSuccessful()) {
			throw new AppException(
					"Unexpected error trying to make an HTTP call"
							+ "\nURL: " + this.url 
							+ "\nError code: " + response);
		}
		ResponseBody rBody = response.body();
		if (rBody == null) {
			throw new AppException(
					"Unexpected error trying to get the response body"
							+ "\nURL: " + this.url);
		}
		// The caller owns the returned stream and must close it to release the connection.
		return rBody.byteStream();
	}

	public void setConnectTimeout(long connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

    public void setImage(File image) {
		this.image = image;
	}

    public void setSerializedInput(String serializedInput) {
		this.serializedInput = serializedInput;
	}

	public void setSuccessListener(ResultHolder<JsonObject> successListener) {
		this.successListener = successListener;
	}

	public void setErrorListener(ResultHolder<IOException> errorListener) {
		this.errorListener = errorListener;
	}

	public void setReadTimeout(long readTimeout) {
		this.readTimeout = readTimeout;
	}

	public void setEncryptedInput(String encryptedInput) {
		this.encryptedInput = encryptedInput;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Keeps the HTTP status so an error listener can tell a server rejection from a network
	 * failure.
	 */
	public static class HttpStatusException extends IOException {
		public final int statusCode;
		public HttpStatusException(String message, int statusCode) {
			super(message);
			this.statusCode = statusCode;
		}
	}

}
