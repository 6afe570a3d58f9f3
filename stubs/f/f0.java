// Stand-in for the app's HTTP response under its shortened name: an OkHttp response.
package f;

import java.io.Closeable;
import java.io.IOException;

import okhttp3.Response;

public class f0 implements Closeable {
    private final Response response;

    f0(Response response) {
        this.response = response;
    }

    public boolean J() {
        return response.isSuccessful();
    }

    public Body r() {
        return response.body()::string;
    }

    @Override
    public void close() {
        response.close();
    }

    @Override
    public String toString() {
        return response.toString();
    }

    public interface Body {
        String D() throws IOException;
    }
}
