// Stand-in for the app's form body and its builder under their shortened names: an OkHttp form body.
package f;

import okhttp3.FormBody;

public class v {
    final FormBody body;

    v(FormBody body) {
        this.body = body;
    }

    public static class a {
        private final FormBody.Builder builder = new FormBody.Builder();

        public void a(String name, String value) {
            builder.add(name, value);
        }

        public v b() {
            return new v(builder.build());
        }
    }
}
