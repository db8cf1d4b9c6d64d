/*
 * Declares an empty public final class with no fields or methods.
 */
package cloud.tellevel.radio;

public final class CatalogAdapter$$ExternalSyntheticBackport0 {
}
