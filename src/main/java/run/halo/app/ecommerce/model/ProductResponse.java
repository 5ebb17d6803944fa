/*
 * Bundles a product with its loaded description, images, variants and tags for the console, and
 * mapProduct is the place where a description entity is reduced to its text.
 */
package run.halo.app.ecommerce.model;

import java.util.List;

import org.jspecify.annotations.Nullable;

import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductDescription;
import run.halo.app.ecommerce.entity.ProductImage;
import run.halo.app.ecommerce.entity.ProductVariant;

/**
 * A product with its description content, images in sortOrder, variants and tags.
 */
public record ProductResponse(
    Product product,
    @Nullable String description,
    List<ProductImage> images,
    List<ProductVariant> variants,
    List<ProductTagSummary> tags
) {

    public static ProductResponse mapProduct(Product product,
                                             @Nullable ProductDescription description,
                                             List<ProductImage> images,
                                             List<ProductVariant> variants,
                                             List<ProductTagSummary> tags) {
        // A null description entity becomes a null description string; the lists go into the
        // record as given, so callers decide the image order.
        return new ProductResponse(product, description == null ? null : description.getContent(),
            images, variants, tags);
    }
}
