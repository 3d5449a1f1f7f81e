/*
 * Builds WebBridgeMultiPageViewModel_Factory from three provider lambdas, one per repository, each
 * counting its calls and returning a new empty anonymous implementation, then asks the factory for
 * two view models and prints them with the counts.
 */
package example;

import co.belvirex.commondomain.featureflags.FeatureFlagRepositoryInterface;
import co.belvirex.commonservicesapi.repositories.PagesRepositoryInterface;
import co.belvirex.multiplatform.repositories.themes.ThemesRepositoryInterface;
import co.belvirex.webbridgepages.ui.WebBridgeMultiPageViewModel;
import co.belvirex.webbridgepages.ui.WebBridgeMultiPageViewModel_Factory;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;

/** Plays the Dagger component that holds the factory and asks it for view models. */
public class ViewModelFactoryExample {
  @Test
  public void run() {
    AtomicInteger pages = new AtomicInteger();
    AtomicInteger themes = new AtomicInteger();
    AtomicInteger flags = new AtomicInteger();
    WebBridgeMultiPageViewModel_Factory factory = WebBridgeMultiPageViewModel_Factory.create(
        () -> { pages.incrementAndGet(); return new PagesRepositoryInterface() {}; },
        () -> { themes.incrementAndGet(); return new ThemesRepositoryInterface() {}; },
        () -> { flags.incrementAndGet(); return new FeatureFlagRepositoryInterface() {}; });
    WebBridgeMultiPageViewModel first = factory.get();
    WebBridgeMultiPageViewModel second = factory.get();
    System.out.println("first view model:  " + first);
    System.out.println("second view model: " + second);
    // AtomicInteger's toString prints its current value, so each figure is how many times the
    // factory called that provider over the two get calls.
    System.out.println("providers asked: pages " + pages + ", themes " + themes + ", feature flags " + flags);
  }
}
