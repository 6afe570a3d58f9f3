// Stand-in for the app's HTTP request and its builder under their shortened names: an OkHttp request.
package f;

import okhttp3.Request;

public class d0 {
    final Request request;

    d0(Request request) {
        this.request = request;
    }

    public static class a {
        private final Request.Builder builder = new Request.Builder();

        public void h(String url) {
            builder.url(url);
        }

        public void a(String name, String value) {
            builder.addHeader(name, value);
        }

        public void f(v body) {
            builder.post(body.body);
        }

        public d0 b() {
            return new d0(builder.build());
        }
    }
}
