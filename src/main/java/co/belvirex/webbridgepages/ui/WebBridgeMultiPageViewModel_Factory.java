/*
 * Supplies WebBridgeMultiPageViewModel instances to Dagger by holding three providers and
 * resolving them only when get is called. Each get call asks every provider for a value in turn
 * and passes the results into newInstance, which calls the view model constructor directly.
 */
package co.belvirex.webbridgepages.ui;

import co.belvirex.commondomain.featureflags.FeatureFlagRepositoryInterface;
import co.belvirex.commonservicesapi.repositories.PagesRepositoryInterface;
import co.belvirex.multiplatform.repositories.themes.ThemesRepositoryInterface;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class WebBridgeMultiPageViewModel_Factory implements Factory<WebBridgeMultiPageViewModel> {
  private final Provider<PagesRepositoryInterface> pageRepositoryProvider;

  private final Provider<ThemesRepositoryInterface> themesRepositoryProvider;

  private final Provider<FeatureFlagRepositoryInterface> featureFlagRepositoryProvider;

  /**
   * Providers are only stored here, so no repository is resolved until get runs.
   */
  public WebBridgeMultiPageViewModel_Factory(
      Provider<PagesRepositoryInterface> pageRepositoryProvider,
      Provider<ThemesRepositoryInterface> themesRepositoryProvider,
      Provider<FeatureFlagRepositoryInterface> featureFlagRepositoryProvider) {
    this.pageRepositoryProvider = pageRepositoryProvider;
    this.themesRepositoryProvider = themesRepositoryProvider;
    this.featureFlagRepositoryProvider = featureFlagRepositoryProvider;
  }

  @Override
  public WebBridgeMultiPageViewModel get() {
    // Whether repeated calls share repository instances depends on each provider's scoping,
    // because every call asks each provider again.
    return newInstance(pageRepositoryProvider.get(), themesRepositoryProvider.get(), featureFlagRepositoryProvider.get());
  }

  public static WebBridgeMultiPageViewModel_Factory create(
      Provider<PagesRepositoryInterface> pageRepositoryProvider,
      Provider<ThemesRepositoryInterface> themesRepositoryProvider,
      Provider<FeatureFlagRepositoryInterface> featureFlagRepositoryProvider) {
    // Static entry point that wraps the three providers without resolving them.
    return new WebBridgeMultiPageViewModel_Factory(pageRepositoryProvider, themesRepositoryProvider, featureFlagRepositoryProvider);
  }

  public static WebBridgeMultiPageViewModel newInstance(PagesRepositoryInterface pageRepository,
      ThemesRepositoryInterface themesRepository,
      FeatureFlagRepositoryInterface featureFlagRepository) {
    // Arguments keep the constructor's order (pages, themes, feature flags), so reordering either
    // signature must keep them aligned.
    return new WebBridgeMultiPageViewModel(pageRepository, themesRepository, featureFlagRepository);
  }
}
