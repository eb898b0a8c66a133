/*
 * Supplies the NotificationSender from CoreServicesModule.createSignalsProvider and rejects a null
 * result. The factory has no state, so create() returns one shared instance, held in a nested
 * holder class that the JVM initializes on first use.
 */
package ads.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import app.rtb.notification.NotificationSender;

public final class ConfigFactory implements Factory<NotificationSender> {
  @Override
  public NotificationSender get() {
    return provideConfig();
  }

  public static ConfigFactory create() {
    return Holder.getInstance();
  }

  public static NotificationSender provideConfig() {
    return Preconditions.checkNotNullFromProvides(CoreServicesModule.createSignalsProvider());
  }

  private static final class Holder {
    private static final ConfigFactory INSTANCE = new ConfigFactory();
    static ConfigFactory getInstance() {
      return INSTANCE;
    }
  }
}
