/*
 * Checks that creating the view-model factory calls none of its three providers, and that each get
 * calls every provider again and builds a new view model from what they return. Each provider
 * lambda counts its calls and keeps its newest repository so the assertions can compare it with
 * the view model's fields.
 */
package co.belvirex.webbridgepages.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import co.belvirex.commondomain.featureflags.FeatureFlagRepositoryInterface;
import co.belvirex.commonservicesapi.repositories.PagesRepositoryInterface;
import co.belvirex.multiplatform.repositories.themes.ThemesRepositoryInterface;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;

public class WebBridgeMultiPageViewModelFactoryTest {
  @Test
  public void everyGetAsksEachProviderAgainAndBuildsANewViewModel() {
    AtomicInteger pagesAsked = new AtomicInteger();
    AtomicInteger themesAsked = new AtomicInteger();
    AtomicInteger flagsAsked = new AtomicInteger();
    // One-element arrays let the lambdas, which may only capture effectively final locals, hand
    // out the instance they made.
    PagesRepositoryInterface[] pages = {null};
    ThemesRepositoryInterface[] themes = {null};
    FeatureFlagRepositoryInterface[] flags = {null};
    WebBridgeMultiPageViewModel_Factory factory = WebBridgeMultiPageViewModel_Factory.create(
        () -> { pagesAsked.incrementAndGet(); return pages[0] = new PagesRepositoryInterface() {}; },
        () -> { themesAsked.incrementAndGet(); return themes[0] = new ThemesRepositoryInterface() {}; },
        () -> { flagsAsked.incrementAndGet(); return flags[0] = new FeatureFlagRepositoryInterface() {}; });
    assertEquals(0, pagesAsked.get() + themesAsked.get() + flagsAsked.get());

    WebBridgeMultiPageViewModel first = factory.get();
    assertSame(pages[0], first.pageRepository);
    assertSame(themes[0], first.themesRepository);
    assertSame(flags[0], first.featureFlagRepository);

    WebBridgeMultiPageViewModel second = factory.get();
    assertNotSame(first, second);
    assertSame(pages[0], second.pageRepository);
    // Each provider call makes a fresh anonymous instance, so different repositories show that
    // nothing is reused between gets.
    assertNotSame(first.pageRepository, second.pageRepository);
    assertEquals(2, pagesAsked.get());
    assertEquals(2, themesAsked.get());
    assertEquals(2, flagsAsked.get());
  }
}
