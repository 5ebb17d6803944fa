package run.halo.app.ecommerce.model;

/**
 * A tag as shown on a product.
 *
 * @param id tag id
 * @param name tag name
 */
public record ProductTagSummary(Long id, String name) {
}
