/*
 * Supplies the OkHttpClient that CoreServices.getHttpClient() returns, reading it again on each
 * get call, so whether callers share one client depends on that getter. A null result throws a
 * NullPointerException.
 */
package ads.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import okhttp3.OkHttpClient;

public final class HttpClientModule implements Factory<OkHttpClient> {
  private final CoreServices module;

  public HttpClientModule(CoreServices module) {
    this.module = module;
  }

  @Override
  public OkHttpClient get() {
    return provideHttpClient(module);
  }

  public static HttpClientModule create(CoreServices module) {
    return new HttpClientModule(module);
  }

  public static OkHttpClient provideHttpClient(CoreServices instance) {
    return Preconditions.checkNotNullFromProvides(instance.getHttpClient());
  }
}
