package stubs;

import android.content.Context;
import java.io.IOException;
import net.quameren.ContextualInterceptor;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stand-in (not part of the SDK): a host-supplied interceptor, found through
 * META-INF/services/net.quameren.ContextualInterceptor like any host's. The SDK keeps only the
 * scheme and host of a host URL, so its calls reach https://127.0.0.1 on port 443; this sends them
 * on to the port the running StandInServer listens on.
 */
public final class StandInPortInterceptor implements ContextualInterceptor {
    @Override
    public void accept(Context context) {
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        HttpUrl url = request.url();
        int port = StandInServer.currentPort();
        if (port > 0 && url.port() == 443 && url.host().equals("127.0.0.1")) {
            request = request.newBuilder().url(url.newBuilder().port(port).build()).build();
        }
        return chain.proceed(request);
    }
}
