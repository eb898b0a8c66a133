package testads;

import dagger.internal.Factory;

public final class TestAdsSettingsModule implements Factory<TestAdsSettings> {
  public TestAdsSettingsModule() {
  }

  @Override
  public TestAdsSettings get() {
    return newInstance();
  }

  public static TestAdsSettingsModule create() {
    return new TestAdsSettingsModule();
  }

  public static TestAdsSettings newInstance() {
    return new TestAdsSettingsImpl();
  }
}
