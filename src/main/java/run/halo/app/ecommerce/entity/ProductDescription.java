/*
 * Stores a product's long text apart from the product row, linked by productId; responses expose
 * only its content.
 */
package run.halo.app.ecommerce.entity;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * The long description of a product.
 */
@Data
@Table("product_descriptions")
public class ProductDescription {
    @Id
    private Long id;
    private Long productId;
    private String content;
}
