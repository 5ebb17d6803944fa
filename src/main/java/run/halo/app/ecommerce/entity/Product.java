/*
 * Maps a products row, classed by ProductType and ProductStatus and linked to a category through
 * categoryId.
 */
package run.halo.app.ecommerce.entity;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * A catalog product.
 */
@Data
@Table("products")
public class Product {
    @Id
    private Long id;
    private String title;
    private String description;
    /**
     * Only SUBSCRIPTION products can have a subscription line previewed.
     */
    private ProductType productType;
    private ProductStatus status;
    private Long categoryId;

    public enum ProductType {
        PHYSICAL, DIGITAL, SUBSCRIPTION
    }

    public enum ProductStatus {
        PUBLISHED, DRAFT, ARCHIVED
    }
}
