/*
 * Empty repository type that WebBridgeMultiPageViewModel holds as its pages dependency.
 */
package co.belvirex.commonservicesapi.repositories;

public interface PagesRepositoryInterface {
}
