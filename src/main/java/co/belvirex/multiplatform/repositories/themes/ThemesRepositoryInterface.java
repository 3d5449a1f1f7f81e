/*
 * Empty repository type that WebBridgeMultiPageViewModel holds as its themes dependency.
 */
package co.belvirex.multiplatform.repositories.themes;

public interface ThemesRepositoryInterface {
}
