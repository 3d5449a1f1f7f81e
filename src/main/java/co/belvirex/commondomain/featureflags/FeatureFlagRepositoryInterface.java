/*
 * Empty repository type that WebBridgeMultiPageViewModel holds as its feature-flag dependency.
 */
package co.belvirex.commondomain.featureflags;

public interface FeatureFlagRepositoryInterface {
}
