// Stand-in for the app's HTTP client under its shortened name: hands each call on to OkHttp.
package f;

import java.io.IOException;

import okhttp3.OkHttpClient;

public class b0 {
    private final OkHttpClient client = new OkHttpClient();

    public Call u(d0 request) {
        return () -> new f0(client.newCall(request.request).execute());
    }

    public interface Call {
        f0 r() throws IOException;
    }
}
