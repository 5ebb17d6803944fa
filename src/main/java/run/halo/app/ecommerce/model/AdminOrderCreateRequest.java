package run.halo.app.ecommerce.model;

import java.util.List;

/**
 * An order to create for a customer; each item names a product and the code of one of its
 * variants.
 */
public record AdminOrderCreateRequest(Long customerId, List<Item> items) {

    public record Item(Long productId, String variantCode, Integer quantity) {
    }
}
