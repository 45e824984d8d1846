package app.remote;

import android.os.Handler;
import android.os.Looper;

import b.b.a.e_2;

import d.a0;
import d.b0;
import d.c0;
import d.d0;
import d.f_2;
import d.q;
import d.v;
import d.w;
import d.x;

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

	private String url;
	private ResultHolder<e_2> successListener;
	private ResultHolder<IOException> errorListener;
	private long connectTimeout = 0;
	private long readTimeout = 0;
	private File image;
	private String serializedInput;
	private String encryptedInput;
    private StringKeyMap<String> headers;

    private d.e_2 buildCall() {
        b0 body = null;
        if (this.image != null) {
            w.a_2 multipartBody = new w.a_2();
            multipartBody.e(w.e_4);
            b0 fileBody = b0.c(v.d("image/*"), this.image);
            multipartBody.b("imgImage", this.image.getName(), fileBody);
            if (this.serializedInput != null) {
                multipartBody.a("serialized_input", this.serializedInput);
            }
            body = multipartBody.d();

        } else if (this.serializedInput != null) {
            q.a_2 formBody = new q.a_2();
            if (this.serializedInput.length() <= 1000000) {
                formBody.a("serialized_input", this.serializedInput);
            } else {
                ArrayList<String> chunks = StringUtil.split(this.serializedInput, 1000000);
                formBody.a("serialized_input", chunks.get(0));
                for (int mI=1; mI < chunks.size(); mI++) {
                    formBody.a("serialized_input_" + mI, chunks.get(mI));
                }
            }
            formBody.a("encrypted_input", encryptedInput);
            body = formBody.b();
        }

        a0.a_2 request = new a0.a_2();

        if (headers != null) {
            for (Map.Entry<String, String> pair : headers.entrySet()) {
                request.a(pair.getKey(), pair.getValue());
            }
        }
        request.i(this.url);
        if (body != null) {
            request.g(body);
        }
        a0 request1 = request.b();

        x.b_2 clientBuilder = new x.b_2();
        clientBuilder.d(false);
        clientBuilder.c(this.connectTimeout, TimeUnit.MILLISECONDS);
        clientBuilder.e(this.readTimeout, TimeUnit.MILLISECONDS);
        clientBuilder.f(this.readTimeout, TimeUnit.MILLISECONDS);
        return clientBuilder.a().a(request1);
    }

	private void notifyError(final IOException error) {
		if (this.errorListener == null) {
            return;
        }
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				errorListener.accept(error);
			}
		});
	}

	private void handleResponse(c0 response) {
		if (!response.K()) {
			String errMessage = "Application layer error trying to execute an asynchronous Json execution"
			+ "Unexpected response: " + response.toString();
			this.notifyError(new HttpStatusException(errMessage, response.F()));
            return;
        }
		d0 rBody = response.b();
		if (rBody == null) {
			this.notifyError(new IOException("Unexpected error trying to get the response body"
					+ "\nURL: " + this.url));
            return;
        }
		Reader streamReader = rBody.r();
		final e_2 parsedResponse;
		try {
			parsedResponse = ((b.b.a.a_2) null).a(streamReader).b();
		} catch (IOException e) {
			this.notifyError(e);
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				successListener.accept(parsedResponse);
			}
		});
	}

	public void executeAsync() {
		d.e_2 call = this.buildCall();
		call.r(new f_2() {
			@Override
			public void b(d.e_2 call, IOException e) {
				notifyError(e);
			}
			@Override
			public void a(d.e_2 call, c0 response) {
				handleResponse(response);
			}
		});
	}

	public InputStream executeSync() {
		d.e_2 call = this.buildCall();
        c0 response;
		try {
			response = call.b();
		} catch (IOException e) {
			throw new AppException("Unexpected error trying to make an HTTP call"
					+ "\nURL: " + this.url, e);
		}
		if (!response.K()) {
			throw new AppException(
					"Unexpected error trying to make an HTTP call"
							+ "\nURL: " + this.url 
							+ "\nError code: " + response);
		}
		d0 rBody = response.b();
		if (rBody == null) {
			throw new AppException(
					"Unexpected error trying to get the response body"
							+ "\nURL: " + this.url);
		}
		return rBody.b();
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

	public void setSuccessListener(ResultHolder<e_2> successListener) {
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

	public static class HttpStatusException extends IOException {
		public final int statusCode;
		public HttpStatusException(String message, int statusCode) {
			super(message);
			this.statusCode = statusCode;
		}
	}

}
