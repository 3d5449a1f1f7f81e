/*
 * The multi-page web bridge view model, built by WebBridgeMultiPageViewModel_Factory from its
 * three repositories in the factory's order: pages, themes, feature flags.
 */
package co.belvirex.webbridgepages.ui;

import co.belvirex.commondomain.featureflags.FeatureFlagRepositoryInterface;
import co.belvirex.commonservicesapi.repositories.PagesRepositoryInterface;
import co.belvirex.multiplatform.repositories.themes.ThemesRepositoryInterface;

public class WebBridgeMultiPageViewModel {
  final PagesRepositoryInterface pageRepository;

  final ThemesRepositoryInterface themesRepository;

  final FeatureFlagRepositoryInterface featureFlagRepository;

  public WebBridgeMultiPageViewModel(PagesRepositoryInterface pageRepository,
      ThemesRepositoryInterface themesRepository,
      FeatureFlagRepositoryInterface featureFlagRepository) {
    this.pageRepository = pageRepository;
    this.themesRepository = themesRepository;
    this.featureFlagRepository = featureFlagRepository;
  }
}
