/*
 * Supplies a CoroutinesTaskExecutor to Dagger. Each get takes a scope and a main dispatcher from
 * their providers and hands them to newInstance. Nothing is cached here, so a new executor comes
 * out of every get.
 */
package com.elvelin.inventory.navidad.core.common;

import dagger.internal.Factory;
import javax.inject.Provider;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.MainCoroutineDispatcher;

public final class CoroutinesTaskExecutorModule implements Factory<CoroutinesTaskExecutor> {
  private final Provider<CoroutineScope> scopeProvider;

  private final Provider<CoroutineDispatcher> mainDispatcherProvider;

  public CoroutinesTaskExecutorModule(Provider<CoroutineScope> scopeProvider, Provider<CoroutineDispatcher> mainDispatcherProvider) {
    this.scopeProvider = scopeProvider;
    this.mainDispatcherProvider = mainDispatcherProvider;
  }

  @Override
  public CoroutinesTaskExecutor get() {
    return newInstance(scopeProvider.get(), mainDispatcherProvider.get());
  }

  public static CoroutinesTaskExecutorModule create(Provider<CoroutineScope> scopeProvider, Provider<CoroutineDispatcher> mainDispatcherProvider) {
    return new CoroutinesTaskExecutorModule(scopeProvider, mainDispatcherProvider);
  }

  public static CoroutinesTaskExecutor newInstance(CoroutineScope scope, CoroutineDispatcher mainDispatcher) {
    // The dispatcher arrives typed as CoroutineDispatcher but is cast to MainCoroutineDispatcher.
    // If the binding supplies any other dispatcher type, get throws ClassCastException.
    return new CoroutinesTaskExecutor(scope, (MainCoroutineDispatcher) mainDispatcher);
  }
}
